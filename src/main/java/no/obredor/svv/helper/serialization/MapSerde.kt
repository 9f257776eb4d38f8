/*
 * Pairs the JSON map serializer and deserializer for Kafka and hands both the same ObjectMapper
 * with the Kotlin module registered.
 */
package no.obredor.svv.helper.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.apache.kafka.common.serialization.Serde

class MapSerde : Serde<Map<String, String>> {
    /**
     * One mapper per MapSerde, shared by every serializer and deserializer it creates; each call
     * still builds a new wrapper.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {

    }

    override fun deserializer(): MapDeserializer {
        return MapDeserializer(mapper)
    }

    override fun serializer(): MapSerializer {
        return MapSerializer(mapper)
    }

    override fun close() {

    }
}
