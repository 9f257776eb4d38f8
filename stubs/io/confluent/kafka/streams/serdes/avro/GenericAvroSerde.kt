// Stand-in for Confluent's GenericAvroSerde, whose package no registry here serves. It writes the
// schema registry's wire format: byte 0, the 4-byte schema id that the registry gave, then the
// record's Avro binary encoding. Schemas are registered under "<topic>-value" ("-key" for keys).
package io.confluent.kafka.streams.serdes.avro

import io.confluent.kafka.serializers.AbstractKafkaAvroSerDeConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import org.json.JSONObject

class GenericAvroSerde : Serde<GenericRecord> {
    private lateinit var registryUrl: String
    private var isKey = false
    private val idsBySubjectAndSchema = ConcurrentHashMap<Pair<String, Schema>, Int>()
    private val schemasById = ConcurrentHashMap<Int, Schema>()

    override fun configure(configs: MutableMap<String, *>, isKey: Boolean) {
        // A missing schema.registry.url becomes the text "null" in this stub, whereas Confluent's
        // configuration throws a ConfigException.
        registryUrl = configs[AbstractKafkaAvroSerDeConfig.SCHEMA_REGISTRY_URL_CONFIG].toString().trimEnd('/')
        this.isKey = isKey
    }

    override fun serializer() = Serializer<GenericRecord> { topic, record ->
        record?.let {
            val subject = "$topic-${if (isKey) "key" else "value"}"
            val id = idsBySubjectAndSchema.getOrPut(Pair(subject, it.schema)) {
                JSONObject(request("/subjects/$subject/versions", JSONObject().put("schema", it.schema.toString())))
                    .getInt("id")
            }
            val out = ByteArrayOutputStream()
            out.write(0)
            out.write(ByteBuffer.allocate(4).putInt(id).array())
            val encoder = EncoderFactory.get().binaryEncoder(out, null)
            GenericDatumWriter<GenericRecord>(it.schema).write(it, encoder)
            encoder.flush()
            out.toByteArray()
        }
    }

    override fun deserializer() = Deserializer<GenericRecord> { _, data ->
        data?.let {
            // Byte 0 is skipped unread in this stub, whereas Confluent's deserializer throws a
            // SerializationException for any first byte other than 0.
            val id = ByteBuffer.wrap(it, 1, 4).int
            val schema = schemasById.getOrPut(id) {
                Schema.Parser().parse(JSONObject(request("/schemas/ids/$id", null)).getString("schema"))
            }
            GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(it, 5, it.size - 5, null))
        }
    }

    /** POSTs the body when there is one, else GETs; a status of 400 or more throws. */
    private fun request(path: String, body: JSONObject?): String {
        val connection = URL(registryUrl + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Content-Type", "application/vnd.schemaregistry.v1+json")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }
}
