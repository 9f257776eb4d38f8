/*
 * Starts one JSON agent for the whole class in @BeforeAll and feeds it a tombstone and two maps.
 * The three tests then check the mapped output, that no admin client threads are left behind, and
 * the status reports for the agent's topics. Each consumer reads from the start under a fresh
 * group, so the tests can run in any order and each sees every record.
 */
package no.obredor.svv.helper

import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.concurrent.thread
import no.obredor.svv.helper.KafkaTestTopics.BOOTSTRAP_SERVERS
import no.obredor.svv.helper.serialization.MapSerde
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class JsonAgentTest {
    companion object {
        val agentName = KafkaTestTopics.uniqueName("json-agent")
        val incoming = KafkaTestTopics.uniqueName("json-in")
        val outgoing = KafkaTestTopics.uniqueName("json-out")

        @BeforeAll
        @JvmStatic
        fun startAgent() {
            // The agent starts before its incoming topic exists, so the wait for that topic in
            // start is exercised.
            val agent = thread {
                AgentHelper(agentName, BOOTSTRAP_SERVERS).createStreamBuilder(incoming, outgoing).start { stream ->
                    stream.mapValues { value -> value?.let { it + ("name" to it.getValue("name").uppercase()) } }
                }
            }
            // start waits for the incoming topic.
            Thread.sleep(2000)
            KafkaTestTopics.create(incoming)
            // join only returns once start has returned, so the records are produced after the
            // stream is running; if start blocked for the stream's life, the setup would hang.
            agent.join()
            KafkaTestTopics.produce(incoming, MapSerde().serializer(), listOf(null, mapOf("name" to "tromsø", "id" to "1"), mapOf("name" to "alta", "id" to "2")))
        }
    }

    @Test
    fun `JSON maps come out of the outgoing topic mapped, and a null (tombstone) value as null`() {
        val records = KafkaTestTopics.consumeUntil(outgoing, MapSerde().deserializer()) { it.size >= 3 }
        assertEquals(listOf(null, mapOf("name" to "TROMSØ", "id" to "1"), mapOf("name" to "ALTA", "id" to "2")), records.map { it.value() })
    }

    @Test
    fun `the admin clients that looked for the incoming topic are closed`() {
        // Kafka names each admin client's thread with this prefix, so any such thread still alive
        // in the JVM shows an admin client left open.
        assertEquals(listOf<String>(), Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("kafka-admin-client-thread | adminclient-") })
    }

    @Test
    fun `status reports name the agent's topics with rates rounded up`() {
        val mapper = ObjectMapper()
        // Parses each report, keeps this agent's, flattens its upstream or downstream list, and
        // collects the non-zero rates for one topic as a set. agent_status_reports is shared by
        // every run, hence the agentName filter.
        val nonZeroRates = { records: List<ConsumerRecord<String, String>>, edges: String, topic: String ->
            records.map { mapper.readValue(it.value(), Map::class.java) }.filter { it["agentName"] == agentName }
                .flatMap { it[edges] as List<*> }.map { it as Map<*, *> }.filter { it["topicName"] == topic }
                .map { it["currentMessageRatePerSec"] }.filter { it != 0 }.toSet()
        }
        // Polls until both sides have reported some traffic, so a report from before the records
        // arrived cannot end the wait.
        val records = KafkaTestTopics.consumeUntil("agent_status_reports", StringDeserializer()) {
            nonZeroRates(it, "upstream", incoming).isNotEmpty() && nonZeroRates(it, "downstream", outgoing).isNotEmpty()
        }
        // Three records in 5 seconds, in one interval or split over two, give 1 a second.
        assertEquals(setOf(1), nonZeroRates(records, "upstream", incoming))
        assertEquals(setOf(1), nonZeroRates(records, "downstream", outgoing))
    }
}
