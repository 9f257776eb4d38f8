/*
 * Counts messages read from and written to each topic or service, and on its own thread publishes
 * them as per-second rates in a JSON report to agent_status_reports. Register calls may come from
 * any thread. Each loop builds a report from both maps, zeroes them and then sends. A failed send
 * is logged and the loop carries on.
 */
package no.obredor.svv.helper

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer

class AgentStatusReporter(private val agentName: String, private val kafkaBootstrapServers: String) : Runnable {
    private val REPORT_INTERVAL_SECS: Int = 5
    /**
     * Keys are topic or service names and values are counts since the last report; concurrent maps
     * let register calls run alongside the reporting thread.
     */
    private val upstreamCountsSinceLastReport = ConcurrentHashMap<String, Int>()
    private val downstreamCountsSinceLastReport = ConcurrentHashMap<String, Int>()

    fun startInSeparateThread() {
        Thread(this).start()
    }

    override fun run() {
        while (true) {
            val tPreMs = System.currentTimeMillis()
            createAndSendReport()
            val tSpentMs = System.currentTimeMillis() - tPreMs
            // Aims for one report every 5 s but always sleeps at least 1 s: a send taking 4.5 s
            // leads to a 1000 ms sleep, one taking 0.3 s to 4700 ms.
            val sleepTimeMs = Math.max(REPORT_INTERVAL_SECS * 1000L - tSpentMs, 1000L)
            Thread.sleep(sleepTimeMs)
        }
    }

    private fun createAndSendReport() {
        val report = createReport()
        // Counts are zeroed right after the snapshot, so the next report covers only the next
        // interval.
        resetCounts()
        try {
            sendReport(report)
        } catch (ex: Exception) {
            System.err.println("Caught exception in AgentStatusReporter.createAndSendReport: $ex.")
        }
    }

    private fun createReport() = AgentStatusReport(agentName, createReportFromMap(upstreamCountsSinceLastReport), createReportFromMap(downstreamCountsSinceLastReport))

    private fun createReportFromMap(counts: ConcurrentHashMap<String, Int>): List<EdgeStreamFormat> {
        val res = ArrayList<EdgeStreamFormat>()

        // The rate is the count divided by the 5 s interval, rounded up: 12 reads give ceil(2.4) =
        // 3 per second, and a single message gives 1.
        counts.forEach { topicName, count ->
            res.add(EdgeStreamFormat(topicName, Math.ceil(count.toDouble() / REPORT_INTERVAL_SECS).toInt()))
        }

        return res
    }

    /**
     * Keys are set to 0 rather than removed, so a topic seen once appears in every later report
     * with rate 0.
     */
    private fun resetCounts() {
        for (key in Collections.list(upstreamCountsSinceLastReport.keys())) {
            upstreamCountsSinceLastReport.put(key, 0)
        }
        for (key in Collections.list(downstreamCountsSinceLastReport.keys())) {
            downstreamCountsSinceLastReport.put(key, 0)
        }
    }

    private fun sendReport(report: AgentStatusReport) {
        val props = Properties()
        props["bootstrap.servers"] = kafkaBootstrapServers
        props["key.serializer"] = StringSerializer::class.java.canonicalName
        props["value.serializer"] = StringSerializer::class.java.canonicalName

        // TODO Make this Avro
        val producer = KafkaProducer<String, String>(props)

        // A new producer is made for each report and is closed in finally even when send throws;
        // the record carries no key.
        try {
            val record = ProducerRecord<String, String>("agent_status_reports", report.toJson())
            System.err.println("Trying to send agent status report for $agentName...")
            System.err.println(report.toJson())
            producer.send(record)
        } finally {
            producer.close()
        }
    }

    fun registerRead(incomingTopicName: String) {
        updateCounter(upstreamCountsSinceLastReport, incomingTopicName)
    }

    fun registerWrite(outputTopicName: String) {
        updateCounter(downstreamCountsSinceLastReport, outputTopicName)
    }

    private fun updateCounter(map: ConcurrentHashMap<String, Int>, topicName: String) {
        // compute updates the entry atomically, so concurrent registrations for one topic are not
        // lost; the first one stores 1.
        map.compute(topicName, { _, existingOrNull ->
            if (existingOrNull == null) 1 else (existingOrNull+1)
        })
    }

    /**
     * Jackson writes its public properties, including the report version 1, as the JSON payload.
     */
    private class AgentStatusReport(val agentName: String, val upstream: List<EdgeStreamFormat>, val downstream: List<EdgeStreamFormat>) {
        val _reportVersion = 1

        fun toJson(): String {
            return ObjectMapper().registerKotlinModule().writeValueAsString(this)
        }
    }

    private class EdgeStreamFormat(val topicName: String, val currentMessageRatePerSec: Int) {
        fun toJson(): String {
            return ObjectMapper().registerKotlinModule().writeValueAsString(this)
        }
    }
}
