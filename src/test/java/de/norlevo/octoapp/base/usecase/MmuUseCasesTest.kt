/*
 * Robolectric test of AMS slot loading and unloading through the shared graph against
 * BambuStandIn. The test trusts the server's certificate, points the FTP port at it, and saves a
 * BackendType.Bambu printer. It keeps eventFlow collected on a separate scope, then loads slot 2
 * of unit 0, unloads it, and loads from a missing unit. awaitMmu waits on the passive current
 * message flow for each state change. tearDown cancels the scope, closes the server and clears the
 * certificate list.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.mmu.MmuLoadSlotUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuUnloadSlotUseCase
import de.norlevo.octoapp.engine.bambu.Constants
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bambu.BambuStandIn
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class MmuUseCasesTest {

    private val standIn = BambuStandIn().start()
    /**
     * A separate scope keeps the event collector running beside the test body; tearDown cancels
     * it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val graph = SharedBaseInjector.get()
    private val id = "ams"

    @After
    fun tearDown() {
        // Cancels the collector before closing the server and resets the static certificate list
        // so later tests do not trust it.
        scope.cancel()
        standIn.close()
        SharedConstants.bambuTlsCert = emptyList()
    }

    /**
     * Waits up to 30 seconds for a current message whose MMU status exists and satisfies the
     * predicate; a message without MMU status is skipped.
     */
    private suspend fun awaitMmu(predicate: (Message.Current.MmuStatus) -> Boolean) =
        withTimeout(30.seconds) { graph.printerEngineProvider.passiveCurrentMessageFlow("test", id).first { it.mmu?.let(predicate) == true } }

    @Test
    fun `AMS slots are loaded and unloaded through the shared graph, a slot the AMS lacks fails`() = runBlocking(Dispatchers.Default) {
        // Static settings set before the printer is saved, so the connection trusts this server's
        // certificate and uses its FTP port.
        SharedConstants.bambuTlsCert = listOf(standIn.certificatePem)
        Constants.BambuFtpPort = standIn.ftpPortInUse
        // The apiKey packs the access code and serial as accessCode/serial.
        val config = PrinterConfigurationV3(id = id, webUrl = standIn.mqttUrl.toUrl(), apiKey = "${standIn.accessCode}/${standIn.serial}", type = BackendType.Bambu)
        graph.printerConfigRepository.setActive(config, "test")
        // Collecting eventFlow keeps the connection open, so awaitMmu's passive flow receives
        // updates.
        scope.launch { graph.printerEngineProvider.eventFlow("test", id).collect {} }

        graph.mmuLoadSlotUseCase().execute(MmuLoadSlotUseCase.Params(instanceId = id, unitId = 0, slotId = 2))
        // Unit 0 with slot 2 active means the load took effect; the single unit's slot 2 must then
        // report Active.
        val loaded = awaitMmu { it.activeUnitIndex == 0 && it.activeSlotIndex == 2 }.mmu!!
        assertEquals(Message.Current.MmuSlotStatus.Active, loaded.units.single().slots[2].status)

        graph.mmuUnloadSlotUseCase().execute(MmuUnloadSlotUseCase.Params(instanceId = id, unitId = 0, slotId = 2))
        // After unloading, no slot may remain active.
        awaitMmu { it.activeSlotIndex == null }

        // The stand-in has one AMS of four trays: unit 1 is not there
        val failure = runCatching { graph.mmuLoadSlotUseCase().execute(MmuLoadSlotUseCase.Params(instanceId = id, unitId = 1, slotId = 0)) }.exceptionOrNull()
        // The failure message is expected to mention tray 4 being empty.
        assertTrue("$failure", failure?.message?.contains("tray 4 is empty") == true)
    }
}
