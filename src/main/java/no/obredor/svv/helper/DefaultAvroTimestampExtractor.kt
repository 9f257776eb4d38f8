/*
 * Gives Kafka Streams an event time for each record: the long timestamp_millis field of an Avro
 * GenericRecord value when present, otherwise the timestamp the record carries.
 */
package no.obredor.svv.helper

import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.streams.processor.TimestampExtractor

class DefaultAvroTimestampExtractor : TimestampExtractor {
    private val timestampFieldName = "timestamp_millis"

    override fun extract(record: ConsumerRecord<Any, Any>?, previousTimestamp: Long): Long {
        if (record != null && record.value() != null && record.value() is GenericRecord) {
            val value: GenericRecord = record.value() as GenericRecord
            val field: Schema.Field? = value.schema.getField(this.timestampFieldName)

            // A missing field, or one whose schema type is not LONG (for example a union with
            // null), falls back to the record timestamp.
            if (field != null) {
                val type = field.schema().type
                if (type == Schema.Type.LONG) {
                    return value.get(field.pos()) as Long
                }
            }
        }

        return record!!.timestamp()
    }
}
