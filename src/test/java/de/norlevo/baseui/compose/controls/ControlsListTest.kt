package de.norlevo.baseui.compose.controls

import android.app.Application
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.migrations.PinnedMenuItemMigration
import de.norlevo.octoapp.base.migrations.WidgetPreferencesMigration
import de.norlevo.octoapp.base.usecase.BaseChangeTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.centauri.CentauriStandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class ControlsListTest {

    private val graph = SharedBaseInjector.get()
    private val app = AppDriver()
    /**
     * Collection runs on Default's worker threads, not the test thread, which is why the field it
     * writes is volatile.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val stops = mutableListOf<() -> Unit>()
    /**
     * Every printer saved in this class uses this one id, so the use cases, the file lookups and
     * the message flow all address the same instance.
     */
    private val id = "controls-list"

    /**
     * Written by the collector on a background thread and read by waitFor polls on the test
     * thread; volatile makes each new message visible to the next poll.
     */
    @Volatile
    private var current: Message.Current? = null

    @After
    fun tearDown() {
        app.close()
        scope.cancel()
        stops.forEach { it() }
    }

    private fun moonraker(printSeconds: Double = 600.0) = MoonrakerStandIn(printSeconds = printSeconds).start().also { stops += it::close }

    /** The app from its start on the controls of the printer, saved with what it offers as after its sign-in. */
    private fun startControls(url: String, type: BackendType, apiKey: String = "") {
        app.startControls(AppDriver.printer(id, url, type, apiKey))
        // Blocking here means the capabilities are stored before the flow is collected and before
        // any test taps a control.
        runBlocking { graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
        // The collection never completes on its own and ends only when tearDown cancels the scope.
        scope.launch { graph.printerEngineProvider.passiveCurrentMessageFlow("test", id).collect { current = it } }
    }

    /**
     * The check is false while no message has arrived yet, so the wait also covers the first
     * message of the flow.
     */
    private fun awaitCurrent(what: String, check: (Message.Current) -> Boolean) = app.waitFor(what) { current?.let(check) == true }

    /**
     * Reads the target from the newest temperature sample; with no samples or an unknown component
     * it gives null, so a float comparison fails and the wait goes on.
     */
    private fun Message.Current.target(component: String) = temps.lastOrNull()?.components?.get(component)?.target

    /** A print of a file on the printer, running. */
    private fun startPrint(folder: File, gcode: String) {
        File(folder, "cube.gcode").writeText(gcode)
        runBlocking {
            // The file must be listed exactly once by the files API; single throws if it is
            // missing or listed twice.
            val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" }
            graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        }
        // Returns only after the engine reports the printing flag, so later taps act on a running
        // print.
        awaitCurrent("print") { it.state.flags.printing }
    }

    private fun MoonrakerStandIn.awaitObject(what: String, name: String, check: (JsonObject) -> Boolean) = app.waitFor(what) { check(status(name)) }

    /** The OctoPrint stand-in's temperature of [component], as its API at [url] tells. */
    private fun OctoPrintStandIn.temperature(url: String, component: String): JsonObject {
        val printer = URL("$url/api/printer").openConnection().apply { setRequestProperty("X-Api-Key", apiKey) }.getInputStream().reader().readText()
        return Json.parseToJsonElement(printer).jsonObject.getValue("temperature").jsonObject.getValue(component).jsonObject
    }

    /** Whether the pinned item [tag]'s label shows in the accent colour (on), else readable in another colour (off). */
    private fun labelInAccent(tag: String): Boolean? {
        val button = app.node(tag)!!.boundsInWindow
        // The label is the first text node whose centre lies inside the button's bounds.
        val label = app.nodes().first { SemanticsProperties.Text in it.config && button.contains(it.boundsInWindow.center) }.boundsInWindow
        val screen = app.screen()
        // Gathers every pixel of the label's bounds from a screenshot of the window.
        val pixels = (label.left.toInt() until label.right.toInt()).flatMap { x -> (label.top.toInt() until label.bottom.toInt()).map { y -> screen.getPixel(x, y) } }
        // A pixel whose blue exceeds its red by more than 60, such as r=40 b=200, means accent
        // (true); otherwise any pixel with red below 160, such as grey 50/50/50, means off
        // (false); null when neither is found, so callers keep waiting.
        return when {
            pixels.any { Color.blue(it) > Color.red(it) + 60 } -> true
            pixels.any { Color.red(it) < 160 } -> false
            else -> null
        }
    }

    /**
     * Several text entries are joined with the default comma separator; null when the node is
     * absent.
     */
    private fun text(tag: String) = app.node(tag)?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    @Test
    fun `idle, the list follows the legacy order and legacy pins run as in their menus, cool down, a toggle with its label readable on and off, a confirmed cancel`() {
        val standIn = moonraker()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Legacy settings of the kind the migrations below read: a list order with the temperature
        // widget hidden, and pinned items for before and during a print.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("widget_prefs_2_prepare", """{"listId":"prepare","items":["SendGcodeWidget","ControlTemperatureWidget","ProgressWidget","QuickAccessWidget"],"hidden":["ControlTemperatureWidget"]}""")
            .putStringSet("pinned_menu_items_preprint", setOf("printer___cool_down", "settings___move_during_print"))
            .putStringSet("pinned_menu_items_print", setOf("printer___cancel_print"))
            .commit()
        // What the app's start runs, here on the legacy settings written after it
        PinnedMenuItemMigration(context).migrate()
        // Both migrations run before startControls, so the screen reads only the migrated
        // settings.
        WidgetPreferencesMigration(context).migrate()
        startControls(standIn.url, BackendType.Moonraker)

        app.await("quick-access:printer___cool_down")
        app.await("send-gcode-controls")
        val tags = app.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        // indexOf gives -1 for a missing tag, so the range check passes only if send-gcode is
        // present and comes before quick-access; the tag list is shown if it fails.
        assertTrue(tags.toString(), tags.indexOf("send-gcode-controls") in 0 until tags.indexOf("quick-access-controls"))
        // The temperature widget was hidden in the legacy list, so it must not be shown.
        assertNull(app.node("temperature-controls"))

        // The bed is heated to 60 first, so cool down has a target to set back to 0.
        runBlocking { graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(60f, "heater_bed"), id)) }
        awaitCurrent("bed heating") { it.target("heater_bed") == 60f }
        app.click("quick-access:printer___cool_down")
        awaitCurrent("cooled down") { it.target("heater_bed") == 0f && it.target("extruder") == 0f }

        // The label shows in the accent colour while on, and readable in another colour while off
        val moveDuringPrint = graph.preferences.moveDuringPrint
        // Before toggling, the label colour must match the stored preference.
        app.waitFor("toggle's label") { labelInAccent("quick-access:settings___move_during_print") == moveDuringPrint }
        app.click("quick-access:settings___move_during_print")
        // The preference, the node's toggle state and the label colour must all have flipped
        // together.
        app.waitFor("toggle flipped and shown") {
            graph.preferences.moveDuringPrint != moveDuringPrint &&
                app.node("quick-access:settings___move_during_print")?.config?.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState(!moveDuringPrint) &&
                labelInAccent("quick-access:settings___move_during_print") == !moveDuringPrint
        }

        // The tune-screen test starts a print from the same G-code: G28, then 300 G1 moves.
        startPrint(File(standIn.root, "gcodes"), "G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" })
        app.click("quick-access:printer___cancel_print")
        // The dialog's own cancel button dismisses it without cancelling the print.
        app.clickText(app.activity.getString(android.R.string.cancel))
        // Several idle rounds let any pending work settle before the print is checked as still
        // running.
        repeat(10) { app.idle() }
        assertEquals("printing", standIn.status("print_stats").getValue("state").jsonPrimitive.content)
        app.click("quick-access:printer___cancel_print")
        app.clickText(getString("cancel_print_confirmation_action"))
        standIn.awaitObject("cancelled", "print_stats") { it.getValue("state").jsonPrimitive.content == "cancelled" }
    }

    @Test
    fun `a tapped temperature takes a target in range, and the presets apply PLA and cool down`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        app.click("temperature:extruder")
        app.enterValues("200")
        awaitCurrent("hotend target") { it.target("extruder") == 200f }

        // Beyond the heater's maximum the dialog stays open with the error and nothing is sent
        app.click("temperature:extruder")
        app.enterValues("999")
        assertEquals("Enter a value from 0 to 300", app.enterValueInputs().single().error?.toString())
        app.cancelEnterValue()
        assertEquals(200.0, standIn.status("extruder").getValue("target").jsonPrimitive.double, 0.0)
        // Cancelled, the button takes the next tap
        app.click("temperature:extruder")
        // Reopening and cancelling shows the dialog opens again after a cancel.
        app.cancelEnterValue()

        app.clickDescription("Temperature presets")
        app.click("menu-item:temperature_preset___PLA")
        // Both targets are checked because the preset sets the hotend and the bed together.
        awaitCurrent("PLA") { it.target("extruder") == 200f && it.target("heater_bed") == 60f }
        // The item closes its menu once the targets are set
        app.waitFor("presets closed") { app.node("menu-item:temperature_preset___PLA") == null }
        app.clickDescription("Temperature presets")
        app.click("menu-item:printer___cool_down")
        awaitCurrent("cooled down") { it.target("extruder") == 0f && it.target("heater_bed") == 0f }
    }

    @Test
    fun `an OctoPrint temperature takes a target and an offset`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        stops += standIn::stop
        startControls(url, BackendType.OctoPrint, standIn.apiKey)
        app.click("temperature:tool0")
        // The two values fill the dialog's two fields, here target then offset.
        app.enterValues("210", "5")
        app.waitFor("target and offset") {
            val tool = standIn.temperature(url, "tool0")
            tool.getValue("target").jsonPrimitive.double == 210.0 && tool.getValue("offset").jsonPrimitive.double == 5.0
        }
    }

    @Test
    fun `signed in to OctoPrint, the presets menu lists its temperature profiles and one sets the hotend and bed targets`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        stops += standIn::stop
        app.signInToOctoPrint(standIn, url)
        app.clickDescription("Temperature presets")
        app.await("menu-item:temperature_preset___PLA")
        app.click("menu-item:temperature_preset___ABS")
        // The targets are read in tool0 then bed order and compared as one list.
        app.waitFor("ABS targets") { listOf("tool0", "bed").map { standIn.temperature(url, it).getValue("target").jsonPrimitive.double } == listOf(210.0, 100.0) }
    }

    @Test
    fun `while printing the progress shows the file and a rising percent, and its settings hide the layer`() {
        // A 60-second print makes the percent rise within the wait.
        val standIn = moonraker(printSeconds = 60.0)
        startControls(standIn.url, BackendType.Moonraker)
        val layer = (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" }
        // The G-code declares two layers and marks where each one starts, with 300 moves in each.
        startPrint(File(standIn.root, "gcodes"), "G28\nSET_PRINT_STATS_INFO TOTAL_LAYER=2\nSET_PRINT_STATS_INFO CURRENT_LAYER=1\n$layer\nSET_PRINT_STATS_INFO CURRENT_LAYER=2\n$layer")

        app.await("progress-controls")
        assertEquals("cube.gcode", text("progress-file"))
        app.waitFor("layer") { text("progress-layer")?.endsWith("of 2") == true }
        // Parses the percent label's text before its first space as an integer; it throws if the
        // node is gone.
        val percent = { text("progress-percent")!!.substringBefore(" ").toInt() }
        val first = percent()
        // Compared with the first reading, so any later rise passes.
        app.waitFor("rising percent") { percent() > first }

        app.click("progress-controls-action")
        app.click("menu-item:progress_settings___show_layer")
        app.waitFor("layer hidden") { app.node("progress-layer") == null }
    }

    @Test
    fun `the tune screen applies feed, flow and fan, moves, saves and resets the Z offset, and refuses an empty feed`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        startPrint(File(standIn.root, "gcodes"), "G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" })
        app.click("tune-controls-action")
        app.await("tune-screen")

        app.click("tune-feed-rate")
        // An empty value shows the error and sends nothing.
        app.enterValues("")
        assertEquals("Please enter a value", app.enterValueInputs().single().error?.toString())
        app.cancelEnterValue()
        // speed_factor is still 1.0, so the refused value never reached the printer.
        assertEquals(1.0, standIn.status("gcode_move").getValue("speed_factor").jsonPrimitive.double, 0.0)

        app.click("tune-feed-rate")
        app.enterValues("150")
        app.click("tune-flow-rate")
        app.enterValues("95")
        app.click("tune-fan:fan")
        app.enterValues("50")
        // Percentages become factors: 150 gives 1.5 and 95 gives 0.95.
        standIn.awaitObject("feed and flow", "gcode_move") { it.getValue("speed_factor").jsonPrimitive.double == 1.5 && it.getValue("extrude_factor").jsonPrimitive.double == 0.95 }
        // Fan 50 gives a speed of 0.5, allowing 0.01 for rounding.
        assertEquals(0.5, standIn.status("fan").getValue("speed").jsonPrimitive.double, 0.01)

        // The Z offset is the third element of homing_origin.
        fun zOffset() = standIn.status("gcode_move").getValue("homing_origin").jsonArray[2].jsonPrimitive.double
        app.click("tune-z-step:0.05")
        app.click("tune-z-up")
        app.click("tune-z-up")
        // Two steps of 0.05 give 0.1; the tolerance covers floating-point sums.
        app.waitFor("Z offset 0.1") { Math.abs(zOffset() - 0.1) < 1e-6 }
        app.click("tune-z-save")
        standIn.awaitObject("pending save", "configfile") { it.getValue("save_config_pending").jsonPrimitive.content == "true" }
        assertEquals("1.900", standIn.status("configfile").getValue("save_config_pending_items").jsonObject.getValue("probe").jsonObject.getValue("z_offset").jsonPrimitive.content)
        app.click("tune-z-reset")
        // After reset the offset must be exactly zero.
        app.waitFor("Z offset reset") { zOffset() == 0.0 }
    }

    @Test
    fun `a Centauri print takes its feed rate from the printer's options`() {
        val standIn = CentauriStandIn().start().also { stops += it::close }
        startControls(standIn.url, BackendType.Centauri)
        startPrint(standIn.root, "M104 S210\n;LAYER_CHANGE\nG1 X10 Y10\n;LAYER_CHANGE\nG1 X20 Y20\n")
        app.click("tune-controls-action")
        app.click("tune-feed-rate")
        // The feed rate here is picked from a menu of options, not typed, and is checked through
        // the engine's tune state.
        app.click("menu-item:Sport")
        awaitCurrent("sport speed") { it.tuneState?.print?.feedRate == 130f }
    }

    @Test
    fun `typed G-code is sent and then offered as a shortcut, an empty one is refused`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        app.click("send-gcode-other")
        app.enterValues("")
        assertEquals("Please enter a value", app.enterValueInputs().single().error?.toString())
        // The dialog stays open after the error, so the second value goes into the same dialog.
        app.enterValues("M117 Hello")
        standIn.awaitObject("message", "display_status") { it["message"]?.jsonPrimitive?.contentOrNull == "Hello" }

        app.click("send-gcode-other")
        // M117 without text clears the message.
        app.enterValues("M117")
        standIn.awaitObject("message cleared", "display_status") { it["message"]?.jsonPrimitive?.contentOrNull == null }
        // The earlier command is now offered as a view labelled with its text, and tapping it
        // sends it again.
        app.clickView("M117 Hello")
        standIn.awaitObject("message again", "display_status") { it["message"]?.jsonPrimitive?.contentOrNull == "Hello" }
    }
}
