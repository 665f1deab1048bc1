/*
 * Robolectric tests of connection use cases on the shared graph. One connects a saved
 * OctoPrint-type printer to OctoPrintStandIn and waits for the Party avatar state with the
 * connected title. The other finds a Moonraker printer's power device by the ControlPrinterPower
 * capability, turns it off, and checks that cyclePsuUseCase turns it back on.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectionUseCasesTest {

    private val graph = SharedBaseInjector.get()

    @Test
    fun `connecting to an OctoPrint printer ends connected`() = runBlocking(Dispatchers.Default) {
        val standIn = OctoPrintStandIn(port = 0)
        try {
            val config = PrinterConfigurationV3(id = "o", webUrl = standIn.start().toUrl(), apiKey = standIn.apiKey, type = BackendType.OctoPrint)
            graph.printerConfigRepository.setActive(config, "test")
            // Returns a flow of states; nothing is awaited until first collects it.
            val states = graph.connectPrinterUseCase().execute(ConnectPrinterUseCase.Params(instanceId = "o"))
            // The Party avatar state marks the connected end state; earlier states are skipped.
            val connected = withTimeout(30_000) { states.first { it.avatarState == ConnectPrinterUseCase.AvatarState.Party } }
            assertEquals(getString("connect_printer___printer_connected_title"), connected.title)
        } finally {
            // Stops the server even when the wait times out or an assertion fails.
            standIn.stop()
        }
    }

    @Test
    fun `the printer's power supply is found and cycled back on`() = runBlocking(Dispatchers.Default) {
        MoonrakerStandIn(apiKey = "key").start().use { standIn ->
            val config = PrinterConfigurationV3(id = "m", webUrl = standIn.url.toUrl(), apiKey = "key", type = BackendType.Moonraker)
            graph.printerConfigRepository.setActive(config, "test")
            withTimeout(30_000) {
                // Only devices able to control printer power are returned; the server exposes
                // exactly one, checked below.
                val results = graph.getPowerDevicesUseCase().execute(
                    GetPowerDevicesUseCase.Params(instanceId = "m", capabilities = listOf(PowerDevice.Capability.ControlPrinterPower))
                ).results
                assertEquals(listOf("moonraker/gpio:printer"), results.map { it.device.uniqueId })
                val psu = results.single()
                // Switched off first, so the later isOn() check only passes if the cycle turns the
                // supply on again.
                psu.device.turnOff()
                assertEquals(false, psu.device.isOn())

                graph.cyclePsuUseCase().execute(CyclePsuUseCase.Params(instanceId = "m"))
                assertEquals(true, psu.device.isOn())
            }
        }
    }
}
