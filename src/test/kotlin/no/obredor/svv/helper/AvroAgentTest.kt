/*
 * Runs an agent on Avro serdes end to end against the broker that ./services starts. Two records
 * go in with a timestamp_millis in the past. The test expects them to come out with the name
 * upper-cased, the field unchanged and the Kafka record timestamp set to that field. Topic and
 * agent names carry a random suffix, so each run reads only its own records.
 */
package no.obredor.svv.helper

import no.obredor.svv.helper.KafkaTestTopics.BOOTSTRAP_SERVERS
import org.apache.avro.SchemaBuilder
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AvroAgentTest {
    @Test
    fun `Avro records come out mapped, stamped with their timestamp_millis`() {
        val incoming = KafkaTestTopics.uniqueName("avro-in")
        val outgoing = KafkaTestTopics.uniqueName("avro-out")
        KafkaTestTopics.create(incoming)
        val schema = SchemaBuilder.record("Passing").fields()
            .requiredString("name").requiredLong("timestamp_millis").endRecord()
        // A minute and half a minute back differ from the moment the records are produced, so the
        // last assertion can only pass if the record timestamp was taken from the field.
        val eventTimes = listOf(System.currentTimeMillis() - 60_000, System.currentTimeMillis() - 30_000)

        val agentHelper = AgentHelper(KafkaTestTopics.uniqueName("avro-agent"), BOOTSTRAP_SERVERS)
        agentHelper.createStreamBuilder(incoming, outgoing)
            .setIncomingAvroSerde().setOutgoingAvroSerde().start { stream ->
                stream.mapValues { value ->
                    GenericData.Record(value.schema).apply {
                        put("name", value.get("name").toString().uppercase())
                        put("timestamp_millis", value.get("timestamp_millis"))
                    } as GenericRecord
                }
            }
        // The helper's own Avro serde writes the input and reads the output, so both ends share
        // its schema registry.
        val serde = agentHelper.getAvroSerde()
        KafkaTestTopics.produce(incoming, serde.serializer(), eventTimes.mapIndexed { i, eventTime ->
            GenericData.Record(schema).apply { put("name", "passing $i"); put("timestamp_millis", eventTime) }
        })

        val records = KafkaTestTopics.consumeUntil(outgoing, serde.deserializer()) { it.size >= 2 }
        assertEquals(listOf("PASSING 0", "PASSING 1"), records.map { it.value().get("name").toString() })
        assertEquals(eventTimes, records.map { it.value().get("timestamp_millis") })
        assertEquals(eventTimes, records.map { it.timestamp() })
    }
}
