package no.obredor.svv.helper

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SettingsAndAvailabilityTest {
    @Test
    fun `a set variable is read as it is and through a mapper`() {
        // Surefire sets HELPER_TEST_SETTING=42 (pom.xml).
        assertEquals("42", EnvVariablesHelper.get("HELPER_TEST_SETTING"))
        assertEquals(42, EnvVariablesHelper.get("HELPER_TEST_SETTING") { it.toInt() })
    }

    @Test
    fun `waiting returns for a listening port and throws at the limit for a closed one`() {
        val closedPort = ServerSocket(0).use { it.localPort }
        ServerSocket(0).use { listening ->
            AvailabilityHelper.waitForServiceToGetReady("localhost:${listening.localPort}", 0)
            AvailabilityHelper.waitForServiceToGetReady("http://localhost:${listening.localPort}/path", 0)
            KafkaHelper.waitForKafkaToGetReady("localhost:${listening.localPort}", 0)
        }
        assertThrows<Exception> { AvailabilityHelper.waitForServiceToGetReady("localhost:$closedPort", 0) }
        assertThrows<Exception> { KafkaHelper.waitForKafkaToGetReady("localhost:$closedPort", 0) }
    }
}
