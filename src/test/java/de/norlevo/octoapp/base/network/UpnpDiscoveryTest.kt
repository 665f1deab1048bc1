/*
 * Runs the app's Centauri and Centauri 2 UPnP discoveries against local servers started from
 * stubs.centauri and stubs.centauri2. Each discovery is rebuilt by at(), which keeps its search
 * payload and response parser but sends to the given port on 127.0.0.1. The test then checks the
 * friendly names, udids and addresses of the services found.
 */
package de.norlevo.octoapp.base.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn

@RunWith(RobolectricTestRunner::class)
class UpnpDiscoveryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The app's discovery for one printer kind (its payload and parser), sent to the stand-in on
     * 127.0.0.1 instead of the broadcast address.
     */
    private fun UpnpDiscovery.at(port: Int): UpnpDiscovery {
        // Reads the named field as declared on UpnpDiscovery itself, from the subclass instance
        // at() is called on, with access checks turned off.
        fun field(name: String) = UpnpDiscovery::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // The lambda's parameter types are erased at runtime, so this cast can only be unchecked.
        @Suppress("UNCHECKED_CAST")
        val parse = field("parseResponse") as (String, InetAddress) -> UpnpDiscovery.Service?
        return object : UpnpDiscovery("test", context, 2.seconds, field("searchPayload") as String, port, "127.0.0.1", parse) {}
    }

    @Test
    fun `Centauri and Centauri 2 printers answering discovery are found`() = runBlocking {
        // Both servers are opened with use, so they close even when an assertion fails.
        CentauriStandIn().start().use { centauri ->
            Centauri2StandIn(mqttPort = 0, httpPort = 0, udpPort = 0).start().use { centauri2 ->
                val found = mutableListOf<UpnpDiscovery.Service>()
                // The two discoveries run one after the other, so the Centauri answer is always
                // listed before the Centauri 2 answer.
                CentauriUpnpDiscovery(context).at(centauri.udpPort).discover { found += it }
                Centauri2UpnpDiscovery(context).at(centauri2.discoveryPort).discover { found += it }

                // The Centauri answer carries no udid, while the Centauri 2 answer supplies its
                // serial number as udid.
                assertEquals(listOf(centauri.name to null, "Centauri 2 Stand-in" to centauri2.serialNumber), found.map { it.friendlyName to it.udid })
                assertEquals(listOf("127.0.0.1", "127.0.0.1"), found.map { it.address.hostAddress })
            }
        }
    }
}
