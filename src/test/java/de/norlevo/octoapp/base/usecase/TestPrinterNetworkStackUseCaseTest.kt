/*
 * Checks what TestPrinterNetworkStackUseCase reports for each kind of printer server and for an
 * address where nothing listens. probe builds a Target with no headers and OctoPrint as the
 * default type, runs the use case blocking, and the assertions check the Finding subclass and its
 * fields. The first test nests one use block per server so that all of them run at the same time.
 * The Bambu certificate sits in SharedConstants.bambuTlsCert only while those probes run. The
 * second test checks that updating capabilities fills systemInfo and settings for a saved
 * Moonraker configuration.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase.Finding
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase.Target
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bambu.BambuStandIn
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class TestPrinterNetworkStackUseCaseTest {

    private val useCase = SharedBaseInjector.get().testPrinterNetworkStackUseCase()

    /**
     * Type and apiKey default to OctoPrint and an empty key, so callers give them only where a
     * probe needs them.
     */
    private fun probe(url: String, type: BackendType = BackendType.OctoPrint, apiKey: String = "") =
        runBlocking { useCase.execute(Target(url = url, headers = emptyMap(), apiKey = apiKey, type = type)) }

    @Test
    fun `each stand-in printer is told by probing, a refused key asks for access`() {
        val octoPrint = OctoPrintStandIn(port = 0)
        // start returns the URL that every OctoPrint probe below uses.
        val octoPrintUrl = octoPrint.start()
        MoonrakerStandIn(apiKey = "key").start().use { moonraker ->
            CentauriStandIn().start().use { centauri ->
                Centauri2StandIn(mqttPort = 0, httpPort = 0, udpPort = 0).start().use { centauri2 ->
                    BambuStandIn().start().use { bambu ->
                        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
                        assertIs<Finding.OctoPrintReady>(probe(octoPrintUrl, apiKey = octoPrint.apiKey))
                        // A wrong key must still be recognised as OctoPrint and reported as
                        // InvalidApiKey with that type.
                        assertEquals(BackendType.OctoPrint, assertIs<Finding.InvalidApiKey>(probe(octoPrintUrl, apiKey = "wrong")).type)
                        assertEquals("key", assertIs<Finding.MoonrakerReady>(probe(moonraker.url, apiKey = "key")).apiKey)
                        assertEquals(BackendType.Moonraker, assertIs<Finding.InvalidApiKey>(probe(moonraker.url, apiKey = "wrong")).type)
                        assertIs<Finding.CentauriReady>(probe(centauri.url))
                        // Centauri2 credentials are the serial number and the access code joined
                        // by a slash, and its probe also passes BackendType.Centauri2 explicitly.
                        val code = "${centauri2.serialNumber}/${centauri2.accessCode}"
                        assertIs<Finding.Centauri2Ready>(probe(centauri2.url, BackendType.Centauri2, code))
                        // Bambu takes the access code first and the serial second, the reverse of
                        // the Centauri2 order, and is probed at its MQTT URL.
                        assertIs<Finding.BambuReady>(probe(bambu.mqttUrl, apiKey = "${bambu.accessCode}/${bambu.serial}"))
                        SharedConstants.bambuTlsCert = emptyList()
                    }
                }
            }
        }
        octoPrint.stop()
    }

    @Test
    fun `a saved printer gets its capabilities`() {
        val moonraker = MoonrakerStandIn(apiKey = "key").start()
        val graph = SharedBaseInjector.get()
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = "m", webUrl = moonraker.url.toUrl(), apiKey = "key", type = BackendType.Moonraker), "test")
        runBlocking { graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(instanceId = "m")) }
        // The configuration is read back from the repository after the use case, so the assertions
        // see what was stored.
        val config = graph.printerConfigRepository["m"]!!
        // Only the start of the interface type's name is checked.
        assertTrue(config.systemInfo!!.interfaceType.name.startsWith("Moonraker"))
        assertNotNull(config.settings)
        moonraker.close()
    }

    @Test
    fun `an unreachable printer is an unexpected issue`() {
        // Binding port 0 gets a free port, and closing the socket right away leaves nothing
        // listening there, so the probe cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        val finding = assertIs<Finding.UnexpectedIssue>(probe("http://127.0.0.1:$port"))
        // UnexpectedIssue carries the name of the step that failed, compared here by its exact
        // text.
        assertEquals("Probe OctoPrint", finding.step)
    }
}
