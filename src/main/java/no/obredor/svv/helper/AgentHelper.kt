/*
 * Gives an agent lazily built, reused Kafka helpers. The first is a status reporter that counts
 * reads and writes and reports them on a background thread. The second is an Avro serde configured
 * against the schema registry. A stream builder receives both as function references.
 */
package no.obredor.svv.helper

import io.confluent.kafka.streams.serdes.avro.GenericAvroSerde
import java.util.Collections

class AgentHelper(private val agentName: String, private val kafkaBootstrapServers: String) {
    private var avroSerde: GenericAvroSerde? = null
    private var statusReporter: AgentStatusReporter? = null

    /**
     * Without an explicit address, the bootstrap servers come from KAFKA_BOOTSTRAP_SERVERS, and
     * the process exits if that variable is unset.
     */
    constructor(agentName: String) : this(agentName, EnvVariablesHelper.get("KAFKA_BOOTSTRAP_SERVERS"))

    fun waitForKafkaToGetReady(timeBeforeExceptionSecs: Int) {
        AvailabilityHelper.waitForServiceToGetReady(kafkaBootstrapServers, timeBeforeExceptionSecs)
    }

    fun registerRead(topicOrService: String) {
        getStatusReporter().registerRead(topicOrService)
    }

    fun registerWrite(topicOrService: String) {
        getStatusReporter().registerWrite(topicOrService)
    }

    /**
     * References, not instances, are passed, so neither the reporter thread nor the registry wait
     * happens until the builder calls them.
     */
    fun createStreamBuilder(incomingTopicName: String, outgoingTopicName: String): KafkaStreamsBuilder<Map<String, String>, Map<String, String>> =
            KafkaStreamsBuilder.create(agentName, kafkaBootstrapServers, this::getStatusReporter, this::getAvroSerde, incomingTopicName, outgoingTopicName)

    private fun getStatusReporter(): AgentStatusReporter {
        if (this.statusReporter == null) {
            val reporter = AgentStatusReporter(agentName, kafkaBootstrapServers)
            reporter.startInSeparateThread()
            this.statusReporter = reporter
        }
        return this.statusReporter!!
    }

    /**
     * Only the first call's URL counts, and that call waits up to 120 s for the registry; false in
     * configure makes this a value serde, not a key serde.
     */
    fun getAvroSerde(schemaRegistryUrl: String? = null): GenericAvroSerde {
        if (this.avroSerde == null) {
            val url = schemaRegistryUrl ?: EnvVariablesHelper.get("SCHEMA_REGISTRY_URL")
            AvailabilityHelper.waitForServiceToGetReady(url, 120)
            this.avroSerde = GenericAvroSerde()
            val serdeConfig: MutableMap<String, String> = Collections.singletonMap("schema.registry.url", url)
            this.avroSerde!!.configure(serdeConfig, false)
        }
        return this.avroSerde!!
    }
}
