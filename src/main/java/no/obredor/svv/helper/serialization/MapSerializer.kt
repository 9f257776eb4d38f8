/*
 * Writes a string-to-string map as JSON bytes for Kafka records, using the ObjectMapper passed in;
 * configure and close do nothing.
 */
package no.obredor.svv.helper.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.kafka.common.serialization.Serializer

class MapSerializer(val mapper: ObjectMapper) : Serializer<Map<String, String>> {
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {}

    override fun serialize(topic: String?, data: Map<String, String>?): ByteArray? {
        // A null (tombstone) value stays null.
        if (data == null) return null
        // An empty map still yields bytes, the two characters {}, so only a null map gives null.
        return mapper.writeValueAsBytes(data)
    }

    override fun close() {

    }
}
