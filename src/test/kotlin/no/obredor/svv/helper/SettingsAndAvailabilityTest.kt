/*
 * Checks how EnvVariablesHelper reads a setting and how the availability helpers wait for a port.
 * The failing setting cases run ReadSettingAsNumber in a child JVM, so the exit cannot stop the
 * test run. Its exit code and stderr are then checked.
 */
package no.obredor.svv.helper

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Reads HELPER_TEST_SETTING as a number, in a JVM of its own, since a bad setting exits the process. */
object ReadSettingAsNumber {
    @JvmStatic
    fun main(args: Array<String>) {
        EnvVariablesHelper.get("HELPER_TEST_SETTING") { it.toInt() }
    }
}

class SettingsAndAvailabilityTest {
    @Test
    fun `a set variable is read as it is and through a mapper`() {
        // Surefire sets HELPER_TEST_SETTING=42 (pom.xml).
        assertEquals("42", EnvVariablesHelper.get("HELPER_TEST_SETTING"))
        assertEquals(42, EnvVariablesHelper.get("HELPER_TEST_SETTING") { it.toInt() })
    }

    @Test
    fun `a missing or badly formatted variable exits 1 with a message`() {
        for ((value, message) in listOf(null to "You must provide the environment variable HELPER_TEST_SETTING.",
                "forty-two" to "Illegal format for environment variable HELPER_TEST_SETTING with value forty-two.")) {
            // Reuses this JVM's own java executable and classpath, so the child finds the helper
            // classes.
            val builder = ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), ReadSettingAsNumber::class.java.name)
            // Drops the value Surefire set, so the null case really tests a missing variable.
            builder.environment().remove("HELPER_TEST_SETTING")
            value?.let { builder.environment()["HELPER_TEST_SETTING"] = it }
            val process = builder.start()
            // stderr is read to its end before waiting, so a child that fills the pipe cannot
            // block on it.
            val stderr = process.errorStream.bufferedReader().readText()
            assertEquals(1, process.waitFor())
            assertTrue(stderr.contains(message), stderr)
        }
    }

    @Test
    fun `waiting returns for a listening port and throws at the limit for a closed or missing one`() {
        // Binding port 0 and closing the socket at once gives a port that had no listener a moment
        // ago.
        val closedPort = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { listening ->
            AvailabilityHelper.waitForServiceToGetReady("localhost:${listening.localPort}", 0)
            AvailabilityHelper.waitForServiceToGetReady("http://localhost:${listening.localPort}/path", 0)
            KafkaHelper.waitForKafkaToGetReady("localhost:${listening.localPort}", 0)
        }
        assertThrows<Exception> { AvailabilityHelper.waitForServiceToGetReady("localhost:$closedPort", 0) }
        assertThrows<Exception> { KafkaHelper.waitForKafkaToGetReady("localhost:$closedPort", 0) }
        // With no port in the address, the call fails with its own message rather than a
        // connection error.
        val noPort = assertThrows<Exception> { AvailabilityHelper.waitForServiceToGetReady("localhost", 0) }
        assertTrue(noPort.message!!.startsWith("Could not assert"), noPort.toString())
    }
}
