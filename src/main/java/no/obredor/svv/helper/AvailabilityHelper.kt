/*
 * Blocks until a TCP connection to a service's host and port succeeds, and throws once a time
 * limit has passed; the address may be a URL or a bare host:port.
 */
package no.obredor.svv.helper

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class AvailabilityHelper {
    companion object {
        /**
         * Elapsed time is checked only after a failed attempt, in whole seconds, and each round
         * costs up to 5 s of connect timeout plus 10 s of sleep. With a limit of 120 s, the throw
         * can therefore come some seconds after 120.
         */
        fun waitForServiceToGetReady(serviceUrl: String, timeBeforeExceptionSecs: Int) {
            val startTimeMs = System.currentTimeMillis()

            while (!canConnectToService(serviceUrl)) {
                val timeElapsedSecs = (System.currentTimeMillis() - startTimeMs) / 1000

                if (timeElapsedSecs >= timeBeforeExceptionSecs) {
                    throw Exception("Could not assert that the service " +
                            "is listening for connections in $timeBeforeExceptionSecs seconds.")
                }

                val timeBeforeRetryingMs = 10000L
                Thread.sleep(timeBeforeRetryingMs)
            }
        }

        private fun canConnectToService(serviceUrl: String): Boolean {
            val url = if (serviceUrl.startsWith("http")) serviceUrl else "http://$serviceUrl"
            val uri = URI(url)
            val host = uri.host

            return canConnectToService(host, uri.port)
        }

        private fun canConnectToService(host: String, port: Int): Boolean {
            System.err.println("Checking if service is available. Trying to open connection to host $host, port $port...")

            val socket = Socket()
            val connectionTimeoutMs = 5000

            // The socket is closed on success and on failure. An IOException, or an address without
            // a host or a port (IllegalArgumentException), counts as the service being unavailable.
            return try {
                socket.connect(InetSocketAddress(host, port), connectionTimeoutMs)
                System.err.println("AgentHelper.canConnectToService: Successfully opened connection to host $host, port $port.")
                true
            } catch (ex: Exception) {
                System.err.println("AgentHelper.canConnectToService: Failed to open connection to host $host, port $port: $ex.")
                false
            } finally {
                socket.close()
            }
        }
    }
}
