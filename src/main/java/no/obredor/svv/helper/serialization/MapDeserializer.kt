/*
 * Turns Kafka record bytes holding a JSON object back into a string-to-string map, using the
 * ObjectMapper passed in; configure and close do nothing.
 */
package no.obredor.svv.helper.serialization

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.kafka.common.serialization.Deserializer

class MapDeserializer(val mapper: ObjectMapper) : Deserializer<Map<String, String>> {
    override fun configure(configs: MutableMap<String, *>?, isKey: Boolean) {
    }

    override fun deserialize(topic: String?, data: ByteArray?): Map<String, String>? {
        // A null (tombstone) value stays null.
        if (data == null) return null
        // The anonymous TypeReference subclass keeps the Map<String, String> type at runtime so
        // Jackson can target it; bytes that are not a JSON object make readValue throw.
        return mapper.readValue(data, object : TypeReference<Map<String, String>>() {})
    }

    override fun close() {
    }
}
