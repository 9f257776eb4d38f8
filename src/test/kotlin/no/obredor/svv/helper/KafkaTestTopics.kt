/*
 * Tests create their topics, produce and consume only through these helpers. Each topic gets one
 * partition and one replica. Each send waits for the broker's acknowledgment before the next.
 * Reading always starts from the earliest offset under a fresh group.
 */
package no.obredor.svv.helper

import java.time.Duration
import java.util.Properties
import java.util.UUID
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

/** The broker that ./services starts, and topics of each run's own. */
object KafkaTestTopics {
    const val BOOTSTRAP_SERVERS = "localhost:9092"

    fun uniqueName(prefix: String) = "$prefix-${UUID.randomUUID()}"

    fun create(name: String) {
        AdminClient.create(mapOf<String, Any>("bootstrap.servers" to BOOTSTRAP_SERVERS)).use {
            // get() blocks until the broker has made the topic; Kafka fails it with
            // TopicExistsException inside an ExecutionException if the name is taken.
            it.createTopics(listOf(NewTopic(name, 1, 1))).all().get()
        }
    }

    fun <V> produce(topic: String, serializer: Serializer<V>, values: List<V?>) {
        // Values are sent unkeyed, one at a time, so they keep their order. A null value goes out
        // as a tombstone.
        KafkaProducer(mapOf<String, Any>("bootstrap.servers" to BOOTSTRAP_SERVERS), StringSerializer(), serializer).use { producer ->
            values.forEach { producer.send(ProducerRecord(topic, it)).get() }
        }
    }

    /** Polls the topic from its start until [done] holds for what has come, or 90 seconds pass. */
    fun <V> consumeUntil(topic: String, deserializer: Deserializer<V>, done: (List<ConsumerRecord<String, V>>) -> Boolean): List<ConsumerRecord<String, V>> {
        val props = Properties()
        props["bootstrap.servers"] = BOOTSTRAP_SERVERS
        // A new group has no committed offsets, so together with earliest every call reads the
        // topic from offset 0.
        props["group.id"] = uniqueName("test")
        props["auto.offset.reset"] = "earliest"
        val records = ArrayList<ConsumerRecord<String, V>>()
        KafkaConsumer(props, StringDeserializer(), deserializer).use { consumer ->
            consumer.subscribe(listOf(topic))
            val endMs = System.currentTimeMillis() + 90_000
            // done is checked before each poll, so an already satisfied condition returns at once.
            // At the limit, whatever has come is returned without an error, and the caller's
            // assertions report the shortfall.
            while (!done(records) && System.currentTimeMillis() < endMs) {
                records.addAll(consumer.poll(Duration.ofMillis(500)))
            }
        }
        return records
    }
}
