/*
 * Robolectric tests of the controls screen, driven through AppDriver against local printer
 * servers, a MoonrakerStandIn by default. Each test starts the app on the controls of a saved
 * Moonraker printer, or on a running print of a G-code file written into the server's root. It
 * then acts through the bottom bar, the main menu or the control center and waits until the view
 * model's status or the shown text changes. tearDown closes the app and whichever server standIn
 * holds, and resets TestStore.
 */
package de.norlevo.baseui.common.controls

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.MainApplication
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.AppSettings
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.BaseChangeTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.ConnectionType
import de.norlevo.testing.AppDriver
import de.norlevo.testing.TestStore
import io.ktor.http.Url
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
class ControlsTest {

    private val graph = SharedBaseInjector.get()
    /**
     * A var because the reconnection test closes it and starts a new one on the same port;
     * tearDown closes the one held last.
     */
    private var standIn = MoonrakerStandIn(printSeconds = 600.0).start()
    private val id = "controls"

    private val app = AppDriver()

    @After
    fun tearDown() {
        app.close()
        standIn.close()
        TestStore.reset()
    }

    private fun await(what: String, condition: () -> Boolean) = app.waitFor(what, check = condition)

    /** The app started with the stand-in saved and active, on its controls. */
    private fun startControls(): Pair<ControlsFragment, ControlsScreenViewModel> {
        val activity = app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        return app.fragment as ControlsFragment to ViewModelProvider(activity)[ControlsScreenViewModel::class.java]
    }

    /**
     * Waits until the latest status meets condition; no status yet counts as not met.
     */
    private fun ControlsScreenViewModel.awaitStatus(what: String, condition: (Message.Current) -> Boolean): Unit = await(what) { current.value?.let(condition) == true }

    /** A print of a file on the stand-in, running. */
    private fun startPrintControls(): Pair<ControlsFragment, ControlsScreenViewModel> = startControls().also { (_, viewModel) ->
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" })
        runBlocking {
            // single fails unless exactly one file named cube.gcode is listed.
            val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        }
        // Returns only once the status reports printing, so each test acts on a running job.
        viewModel.awaitStatus("print") { it.state.flags.printing }
    }

    // What the track runs once the thumb was swiped to its end
    private fun swipe(action: () -> Unit): Unit = runBlocking {
        // Calls confirmDrag directly with a confirmation wrapping action, with no gesture. The
        // icon and text are the same for every action, as the tests only check the printer's
        // status afterwards.
        confirmDrag(true, mutableStateOf(SwipeConfirmation(Offset.Unspecified, R.drawable.ic_round_stop_24, R.string.bottom_bar___swipe_to_cancel, action, layoutDirection = LayoutDirection.Ltr)))
    }

    private fun touch(description: Int, byX: Float = 0f) = app.touch(app.activity.getString(description), byX)

    @Test
    fun `from the start the controls show the active printer's live state and temperatures, and the banner tells connected from reconnecting`() {
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is MainApplication)
        val (_, viewModel) = startControls()
        // The connection type of the last replayed state; null both before any state and when a
        // state has none.
        fun connectionType() = viewModel.connectionState.replayCache.lastOrNull()?.connectionType
        runBlocking { graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(60f, "heater_bed"), id)) }
        // Heating to 60 with the bed above 25 shows that live temperatures arrive; actual!! throws
        // if the bed reports none.
        viewModel.awaitStatus("heating bed") { it.state.flags.operational && it.temps.last().components.getValue("heater_bed").let { bed -> bed.target == 60f && bed.actual!! > 25f } }
        await("connected banner") { connectionType() == ConnectionType.Default }
        app.await("controls-status")

        // The port is kept so the new server answers on the address the saved printer already
        // uses.
        val port = Url(standIn.url).port
        standIn.close()
        // Here a state without a connection type marks the reconnecting banner.
        await("reconnecting banner") { viewModel.connectionState.replayCache.lastOrNull()?.let { it.connectionType == null } == true }
        // Assigned back so that tearDown closes this server.
        standIn = MoonrakerStandIn(port).start()
        await("connected banner again") { connectionType() == ConnectionType.Default }
    }

    @Test
    fun `signed in to each engine's printer, the banner tells no lost connection while the status comes, and tells it once the printer stops`() {
        app.start()
        val lost = app.activity.getString(R.string.main___banner_connection_lost_reconnecting)
        val octoPrint = OctoPrintStandIn()
        val bambu = BambuStandIn()
        val centauri = CentauriStandIn()
        val centauri2 = Centauri2StandIn(mqttPort = 0, httpPort = 0, udpPort = 0)
        // Each pair holds what closes a printer's server and what starts it and signs in;
        // OctoPrint stops through stop(), wrapped as an AutoCloseable.
        listOf(
            standIn to { app.signIn(BackendType.Moonraker, standIn.url) },
            AutoCloseable(octoPrint::stop) to { octoPrint.start().let { url -> app.signIn(BackendType.OctoPrint, url); app.grantAccess(octoPrint, url) } },
            bambu to {
                // Bambu's certificate is set before signing in and cleared after the loop.
                SharedConstants.bambuTlsCert = listOf(bambu.start().certificatePem)
                app.signIn(BackendType.Bambu, bambu.mqttUrl, "${bambu.accessCode}/${bambu.serial}")
            },
            centauri to { app.signIn(BackendType.Centauri, centauri.start().url) },
            centauri2 to { app.signIn(BackendType.Centauri2, centauri2.start().url, "${centauri2.serialNumber}/${centauri2.accessCode}") },
        ).forEach { (printer, signIn) ->
            signIn()
            app.await("controls-status")
            // Twenty seconds of idling during which the lost-connection banner must not appear
            // while the status keeps coming.
            val until = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < until) app.idle()
            assertFalse(app.hasText(lost))
            // Closing the server must bring the banner up.
            printer.close()
            await("connection lost") { app.hasText(lost) }
            // All printers are removed, so the next engine's sign-in starts with none saved.
            graph.printerConfigRepository.getAll().forEach { graph.printerConfigRepository.remove(it.id) }
        }
        SharedConstants.bambuTlsCert = emptyList()
    }

    @Test
    fun `swiped pause and resume in the bottom bar pause and resume the printer's job`() {
        val (bottomBar, viewModel) = startPrintControls()
        // The same action twice: the first pauses and the second resumes.
        swipe(TogglePausePrintAction(bottomBar))
        viewModel.awaitStatus("paused") { it.state.flags.paused }
        swipe(TogglePausePrintAction(bottomBar))
        viewModel.awaitStatus("resumed") { it.state.flags.printing && !it.state.flags.paused }
    }

    @Test
    fun `with the emergency stop shown, a finger swiped across the pause and then the resume track pauses and resumes the printer's job`() {
        // Set before the start, so the bottom bar is laid out with the emergency stop.
        graph.preferences.emergencyStopInBottomBar = true
        val (_, viewModel) = startPrintControls()
        // The pause button sits right of the middle: its thumb slides to the left edge
        touch(R.string.bottom_bar___swipe_to_pause, byX = -400f)
        viewModel.awaitStatus("paused") { it.state.flags.paused }
        // Each pause or resume must close its track, so the next touch starts from a closed bar.
        await("track closed") { app.node("bottom-bar-swipe-track") == null }
        touch(R.string.bottom_bar___swipe_to_resume, byX = -400f)
        viewModel.awaitStatus("resumed") { it.state.flags.printing && !it.state.flags.paused }
        await("track closed") { app.node("bottom-bar-swipe-track") == null }
    }

    @Test
    fun `swiped cancel in the bottom bar cancels the printer's job`() {
        val (bottomBar, viewModel) = startPrintControls()
        swipe(CancelPrintAction(bottomBar))
        viewModel.awaitStatus("cancelled") { !it.state.flags.isPrinting() }
    }

    @Test
    fun `swiped emergency stop in the bottom bar shuts the printer down`() {
        val (bottomBar, viewModel) = startPrintControls()
        swipe(EmergencyStopAction(bottomBar))
        // A shutdown is read as the error flag with no print running.
        viewModel.awaitStatus("shutdown") { it.state.flags.error && !it.state.flags.isPrinting() }
    }

    @Test
    fun `a tap on the bottom bar's main menu shows the main menu with the active printer's buttons`() {
        startControls()
        touch(R.string.bottom_bar___main_menu)
        // The power devices control also shows a "Printer": the menu's own button is Settings
        app.waitFor("main menu") { app.hasText(app.activity.getString(R.string.main_menu___item_show_settings)) }
        // The Printer button is also there, next to Settings.
        assertNotNull(app.nodeWithText(app.activity.getString(R.string.main_menu___item_show_printer)))
    }

    @Test
    fun `with quick switch bought and two printers saved, a tap on the other printer in the control center makes it active`() {
        // A second printer on the same server, named Workshop through its override, so the control
        // center has a name to tap.
        graph.printerConfigRepository.setActive(AppDriver.printer("other", standIn.url, BackendType.Moonraker).copy(appSettings = AppSettings(printerNameOverride = "Workshop")), "test")
        startControls()
        // Bought once the app's start found Google Play absent, which would leave nothing bought
        TestStore.buyPremium()
        app.idle() // the swipe is taken from the next frame on
        app.openControlCenter()
        app.clickText("Workshop")
        // The repository's active printer switches from controls to other.
        await("other printer active") { graph.printerConfigRepository.getActiveInstanceSnapshot()?.id == "other" }
    }
}
