/*
 * Drives the printer-control use cases from SharedBaseInjector against a local MoonrakerStandIn
 * that is saved as the active printer with id "control". Each test first calls connect. That saves
 * the configuration and keeps an event-flow collector running in scope. The use cases then act on
 * that instance, and every step waits in awaitCurrent until a Current message shows the expected
 * state. The first test covers heater targets, the cooldown preset and the print job lifecycle.
 * The second covers tune state, the Z offset, and how executed G-code turns into shortcuts.
 * tearDown cancels the collector scope before it closes the server.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import java.io.File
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class PrinterControlUseCasesTest {

    /**
     * Started when the class is built, so each test gets its own server; its API key has to match
     * the "key" that connect saves.
     */
    private val standIn = MoonrakerStandIn(apiKey = "key").start()
    /**
     * Holds the collector that connect launches; tearDown cancels it before the server is closed.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val graph = SharedBaseInjector.get()
    private val id = "control"

    @After
    fun tearDown() {
        scope.cancel()
        standIn.close()
    }

    /** Saves the stand-in as the active printer and holds a connection to it open. */
    private fun connect() {
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = id, webUrl = standIn.url.toUrl(), apiKey = "key", type = BackendType.Moonraker), "test")
        // The collected values are thrown away; the launch only keeps the event-flow subscription
        // open for as long as scope lives.
        scope.launch { graph.printerEngineProvider.eventFlow("test", id).collect {} }
    }

    /**
     * Returns the first Current message that matches predicate. After 20 seconds it throws
     * TimeoutCancellationException, which fails the test.
     */
    private suspend fun awaitCurrent(predicate: (Message.Current) -> Boolean) =
        withTimeout(20.seconds) { graph.printerEngineProvider.passiveCurrentMessageFlow("test", id).first(predicate) }

    /**
     * Reads a named heater's target from the newest temperature sample. It is null when there are
     * no samples or the heater is missing, so a predicate that compares it with a number is simply
     * false.
     */
    private fun Message.Current.target(component: String) = temps.lastOrNull()?.components?.get(component)?.target

    @Test
    fun `temperatures are set and cooled down, a print is started, paused, resumed and cancelled`() = runBlocking(Dispatchers.Default) {
        connect()
        // Extruder and bed targets are set by two separate calls, and the wait after them passes
        // only once one message shows both.
        graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(200f, "extruder"), id))
        graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(60f, "heater_bed"), id))
        awaitCurrent { it.target("extruder") == 200f && it.target("heater_bed") == 60f }
        // Without a cooldown preset of its own every heater of the printer goes to 0
        graph.applyTemperaturePresetUseCase().execute(ApplyTemperaturePresetUseCase.Params(id, "___cooldown", true) { true })
        awaitCurrent { it.target("extruder") == 0f && it.target("heater_bed") == 0f }

        // Writes 301 lines straight into the server's gcodes folder: G28, then 300 moves with X
        // cycling through 1..99 and 0 and E rising from 1 to 300. This gives a job long enough to
        // pause and resume.
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" })
        // single throws if the root listing has no cube.gcode or has more than one, so the file
        // written just before must show up at once.
        val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
        graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        awaitCurrent { it.state.flags.printing && it.job?.file?.path == "cube.gcode" }
        // The same use case is called twice, once to pause and once to resume; each call comes
        // after a wait for the state it starts from.
        graph.togglePausePrintJobUseCase().execute(TogglePausePrintJobUseCase.Params(id))
        awaitCurrent { it.state.flags.paused }
        graph.togglePausePrintJobUseCase().execute(TogglePausePrintJobUseCase.Params(id))
        awaitCurrent { it.state.flags.printing && !it.state.flags.paused }
        graph.cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(false, id))
        awaitCurrent { !it.state.flags.isPrinting() }
        // Makes the runBlocking lambda return Unit, because a JUnit test method must return void
        // and the last expression would otherwise be a Message.Current.
        Unit
    }

    @Test
    fun `tune state follows feed rate and Z offset changes, and typed G-code becomes a shortcut`() = runBlocking(Dispatchers.Default) {
        connect()
        // The returned flow is read twice below with first, and each read waits for a later state.
        val tuneState = graph.getTuneStateUseCase().execute(GetTuneStateUseCase.Params(id, activePoll = true))
        graph.tunePrintUseCase().execute(TunePrintUseCase.Param(feedRatePercentage = 150, flowRatePercentage = null, fanSpeedPercentages = null, instanceId = id))
        graph.changeZOffsetUseCase().execute(ChangeZOffsetUseCase.Param(change = 0.05f, instanceId = id))
        // Both changes must appear in the same emission. The expected z of 0.05 equals the single
        // change passed above, which assumes the offset started at 0.
        withTimeout(20.seconds) { tuneState.first { it.print?.feedRate == 150f && it.offsets?.z == 0.05f } }
        graph.resetZOffsetUseCase().execute(ResetZOffsetUseCase.Param(instanceId = id))
        // After the reset the offset must read exactly 0 again.
        withTimeout(20.seconds) { tuneState.first { it.offsets?.z == 0f } }

        val execute = graph.executeGcodeCommandUseCase()
        execute.execute(ExecuteGcodeCommandUseCase.Param(command = GcodeCommand.Single("M140 S40"), fromUser = true, instanceId = id))
        execute.execute(ExecuteGcodeCommandUseCase.Param(command = GcodeCommand.Batch(listOf("G28", "M105")), fromUser = true, instanceId = id))
        execute.execute(ExecuteGcodeCommandUseCase.Param(command = GcodeCommand.Single("M140 S40"), fromUser = true, instanceId = id))
        execute.execute(ExecuteGcodeCommandUseCase.Param(command = GcodeCommand.Single("M140 S0"), instanceId = id))
        // first takes only the current shortcut list from the flow.
        val shortcuts = graph.getGcodeShortcutsUseCase().execute(GetGcodeShortcutsUseCase.Params(id)).first()
        // The expected list holds the repeated M140 S40 once, in first place, and the batch joined
        // by a newline. M140 S0 is missing from it because it was sent without fromUser = true.
        assertEquals(listOf("M140 S40", "G28\nM105"), shortcuts.map { it.command })
    }
}
