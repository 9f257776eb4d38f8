/*
 * Blocks until a TCP connection to a Kafka bootstrap address succeeds, or throws once a time limit
 * has passed. The wait loop probes through the address parser, which opens and closes a plain
 * socket. No Kafka protocol exchange happens, so success means only that something accepts
 * connections on that port.
 */
package no.obredor.svv.helper

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class KafkaHelper {
    companion object {

        fun waitForKafkaToGetReady(kafkaBootstrapServers: String, timeBeforeExceptionSecs: Int) {

            val startTimeMs = System.currentTimeMillis()
            var timeElapsedSecs: Long

            var kafkaIsConnectable =  canConnectToKafka(kafkaBootstrapServers)
            while (!kafkaIsConnectable) {

                // Time is checked only after a failed probe, so the real wait can exceed the limit
                // by one 10 s sleep plus a 5 s connect. With a limit of 0, the first failure
                // throws.
                timeElapsedSecs = (System.currentTimeMillis() - startTimeMs) / 1000

                // Throw exception if it has taken too long to get connected.
                if (timeElapsedSecs >= timeBeforeExceptionSecs) {
                    throw Exception("Could not assert that both Kafka and the topic admin server " +
                            "is listening for connections in ${timeBeforeExceptionSecs} seconds.")
                }

                val timeBeforeRetryingMs = 10000L
                Thread.sleep(timeBeforeRetryingMs)

                kafkaIsConnectable =  canConnectToKafka(kafkaBootstrapServers)
            }
        }

        // Assert that Kafka and topic admin server is up and running.
        private fun canConnectToKafka(kafkaBootstrapServers: String) : Boolean {

            // Expects a single "host:port" value. Other forms throw from indexing or parseInt, and
            // nothing here catches that.
            val list = kafkaBootstrapServers.split(":")
            val kafkaHost = list[0]
            val kafkaPortStr = list[1]
            val kafkaPort = Integer.parseInt(kafkaPortStr)

            return canConnectToService(kafkaHost, kafkaPort)
        }

        private fun canConnectToService(host: String, port: Int): Boolean {
            System.err.println("AgentHelper.canConnectToService: Trying to open connection to host $host, port $port...")

            val socket = Socket()
            val connectionTimeoutMs = 5000

            try {
                // Any IOException, a timeout included, returns false so the caller retries.
                socket.connect(InetSocketAddress(host, port), connectionTimeoutMs)
                System.err.println("AgentHelper.canConnectToService: Successfully opened connection to host $host, port $port.")
                return true
            } catch (ex: IOException) {
                System.err.println("AgentHelper.canConnectToService: Failed to open connection to host $host, port $port: $ex.")
                return false
            }
            finally
            {
                // Closing in finally means no probe leaves a connection open.
                socket.close()
            }
        }
    }
}
