/*
 * Builds and starts a Kafka Streams pipeline that reads one topic, applies a caller-supplied
 * mapping, writes the result to another topic, and reports every read and write to a status
 * reporter. Configuration is chained: each set method returns a new builder with one serde or the
 * properties replaced, while addProperty changes the shared Properties in place. start first
 * blocks until the bootstrap servers are reachable and the incoming topic exists, then builds the
 * topology and starts it. Any uncaught stream exception ends the process.
 */
package no.obredor.svv.helper

import io.confluent.kafka.serializers.AbstractKafkaAvroSerDeConfig
import io.confluent.kafka.streams.serdes.avro.GenericAvroSerde

import java.util.Properties
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import no.obredor.svv.helper.serialization.MapSerde

import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serdes
import org.apache.kafka.streams.KafkaStreams
import org.apache.kafka.streams.StreamsBuilder
import org.apache.kafka.streams.StreamsConfig
import org.apache.kafka.streams.kstream.Consumed
import org.apache.kafka.streams.kstream.KStream
import org.apache.kafka.streams.kstream.Produced

/**
 * IN and OUT are the record value types on the incoming and outgoing topics; keys are always
 * String, as fixed by the KStream type in start.
 */
class KafkaStreamsBuilder<IN, OUT> private constructor(
    private val agentName: String,
    private val kafkaBootstrapServers: String,
    private val statusReporterGetter: () -> AgentStatusReporter,
    private val avroSerdeGetter: (String?) -> GenericAvroSerde,
    private val incomingTopicName: String,
    private val outgoingTopicName: String,
    private val incomingSerde: Serde<IN>,
    private val outgoingSerde: Serde<OUT>,
    private val properties: Properties
) {
    companion object {
        /**
         * Both serdes start as MapSerde, and the properties come from createProps.
         */
        internal fun create(
            agentName: String,
            kafkaBootstrapServers: String,
            statusReporterGetter: () -> AgentStatusReporter,
            avroSerdeGetter: (String?) -> GenericAvroSerde,
            incomingTopicName: String,
            outgoingTopicName: String
        ) =
            KafkaStreamsBuilder(
                agentName,
                kafkaBootstrapServers,
                statusReporterGetter,
                avroSerdeGetter,
                incomingTopicName,
                outgoingTopicName,
                MapSerde(),
                MapSerde(),
                createProps(agentName, kafkaBootstrapServers)
            )

        private fun createProps(agentName: String, kafkaBootstrapServers: String) = Properties().apply {
            put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBootstrapServers)
            put(StreamsConfig.APPLICATION_ID_CONFIG, agentName)
            put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String()::class.java.name)
            put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, MapSerde::class.java)
            // Caps how many records Streams buffers per partition before it pauses fetching that
            // partition.
            put(StreamsConfig.BUFFERED_RECORDS_PER_PARTITION_CONFIG, "2")
            put(
                StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG,
                DefaultAvroTimestampExtractor::class.qualifiedName
            )
            // Need to add the schemaRegistry url when deserializing or serializing with avro
            System.getenv("SCHEMA_REGISTRY_URL")?.let {
                // Only added when the environment variable is set; otherwise no registry URL is
                // put into the properties.
                put(AbstractKafkaAvroSerDeConfig.SCHEMA_REGISTRY_URL_CONFIG, it)
            }
        }
    }

    /**
     * Changes the IN type parameter. The copy keeps the same Properties instance, so addProperty
     * on either builder affects both.
     */
    fun <NewIN> setIncomingSerde(newInSerde: Serde<NewIN>) = KafkaStreamsBuilder(
        agentName,
        kafkaBootstrapServers,
        statusReporterGetter,
        avroSerdeGetter,
        incomingTopicName,
        outgoingTopicName,
        newInSerde,
        outgoingSerde,
        properties
    )

    /**
     * The serde is created now through avroSerdeGetter, which receives null when no URL is passed.
     */
    fun setIncomingAvroSerde(schemaRegistryUrl: String? = null) = KafkaStreamsBuilder(
        agentName,
        kafkaBootstrapServers,
        statusReporterGetter,
        avroSerdeGetter,
        incomingTopicName,
        outgoingTopicName,
        avroSerdeGetter(schemaRegistryUrl),
        outgoingSerde,
        properties
    )

    fun <NewOUT> setOutgoingSerde(newOutSerde: Serde<NewOUT>) = KafkaStreamsBuilder(
        agentName,
        kafkaBootstrapServers,
        statusReporterGetter,
        avroSerdeGetter,
        incomingTopicName,
        outgoingTopicName,
        incomingSerde,
        newOutSerde,
        properties
    )

    fun setOutgoingAvroSerde(schemaRegistryUrl: String? = null) = KafkaStreamsBuilder(
        agentName,
        kafkaBootstrapServers,
        statusReporterGetter,
        avroSerdeGetter,
        incomingTopicName,
        outgoingTopicName,
        incomingSerde,
        avroSerdeGetter(schemaRegistryUrl),
        properties
    )

    /**
     * Replaces the whole Properties object, so the defaults from createProps are lost unless the
     * caller's properties contain them.
     */
    fun setProperties(properties: Properties) = KafkaStreamsBuilder(
        agentName,
        kafkaBootstrapServers,
        statusReporterGetter,
        avroSerdeGetter,
        incomingTopicName,
        outgoingTopicName,
        incomingSerde,
        outgoingSerde,
        properties
    )

    /**
     * Unlike the set methods, this mutates in place and returns the same builder.
     */
    fun addProperty(key: String, value: Any) = this.apply {
        properties[key] = value
    }

    fun start(streamMapping: (KStream<String, IN>) -> KStream<String, OUT>) {
        // Blocks until the bootstrap servers respond, so topic checks and stream creation run only
        // once Kafka is reachable.
        AvailabilityHelper.waitForServiceToGetReady(kafkaBootstrapServers, 240)

        waitForIncomingTopicToExist()

        val builder = StreamsBuilder()
        val statusReporter = statusReporterGetter()

        // A null key serde makes Streams use the configured default String key serde. The read
        // peek runs before the mapping and the write peek after it, so records the mapping drops
        // count as reads but not writes.
        streamMapping(builder.stream(incomingTopicName, Consumed.with<String, IN>(null, incomingSerde))
            .peek { _, _ ->
                statusReporter.registerRead(incomingTopicName)
            })
            .peek { _, _ ->
                statusReporter.registerWrite(outgoingTopicName)
            }
            .to(outgoingTopicName, Produced.valueSerde(outgoingSerde))

        val streams = KafkaStreams(builder.build(), properties)

        // A failure on a stream thread exits the process with status 1 rather than leaving the
        // application partly running.
        streams.setUncaughtExceptionHandler { _, ex ->
            handleException(ex)
        }

        println("Starting streams")
        streams.start()
    }

    private fun handleException(ex: Throwable) {
        System.err.println("Caught exception in ${agentName}: $ex. Exiting.")
        ex.printStackTrace()
        System.exit(1)
    }

    private fun waitForIncomingTopicToExist() {
        println("Checking if incoming topic exists")

        var topicsExists = false
        do {
            try {
                // A new AdminClient is built from the streams properties on each attempt, and use
                // closes it afterwards.
                AdminClient.create(properties).use {
                    it.describeTopics(arrayListOf(incomingTopicName))
                        .all().get(2, TimeUnit.MINUTES)
                }

                topicsExists = true
            } catch (e: ExecutionException) {
                // Only a missing topic is retried; other execution failures propagate. A timeout
                // from get is not caught here and ends the wait with an exception.
                if (e.cause !is UnknownTopicOrPartitionException) {
                    throw e
                } else {
                    println("Incoming topic does not exist yet. Stream can not be started yet. Trying again in 5 seconds.")
                    Thread.sleep(5000)
                }
            }
        } while (!topicsExists)

        println("Ok! Incoming topic exists.")
    }
}
