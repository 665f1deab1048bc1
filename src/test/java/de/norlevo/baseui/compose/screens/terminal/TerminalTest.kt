/*
 * Tests the G-code terminal, and the bed-levelling assistant shown with it, against
 * MoonrakerStandIn and OctoPrintStandIn servers. Each test starts a server and adds its close to
 * stops for tearDown. It then puts the app on the controls, either directly with capabilities
 * fetched or through the sign-in screens, and opens the terminal from the Send G-code control. UI
 * state is read from Compose semantics by test tag. Server state is read back over HTTP with the
 * rpc and query extensions, and awaitObject polls one printer object until a check on it holds.
 */
package de.norlevo.baseui.compose.screens.terminal

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.all
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class TerminalTest {

    private val graph = SharedBaseInjector.get()
    private val app = AppDriver()
    /**
     * Closers for the servers a test started; they run in tearDown after the app is closed.
     */
    private val stops = mutableListOf<() -> Unit>()
    private val id = "terminal"

    @After
    fun tearDown() {
        app.close()
        stops.forEach { it() }
    }

    /**
     * Every server started here is registered in stops, so it is closed whatever the test's
     * outcome.
     */
    private fun moonraker(bedLeveling: Boolean = false) = MoonrakerStandIn(printSeconds = 600.0, bedLeveling = bedLeveling).start().also { stops += it::close }

    /** The app on the controls of the printer, saved with what it offers as after its sign-in. */
    private fun startControls(url: String, type: BackendType, apiKey: String = "") {
        app.startControls(AppDriver.printer(id, url, type, apiKey))
        runBlocking { graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
    }

    /** From the start, signed in to the Moonraker stand-in through the screens, its capabilities saved. */
    private fun signIn(standIn: MoonrakerStandIn) {
        app.start()
        app.signIn(BackendType.Moonraker, standIn.url)
        // Done only once the saved printer holds system info and the send-gcode-other control is
        // on screen.
        app.waitFor("controls with capabilities") { graph.printerConfigRepository.getActiveInstanceSnapshot()?.systemInfo != null && app.node("send-gcode-other") != null }
    }

    /** The terminal, opened from the Send G-code control. */
    private fun openTerminal() {
        app.click("send-gcode-terminal")
        app.await("terminal-input")
    }

    private fun send(gcode: String) {
        app.type("terminal-input", gcode)
        app.click("terminal-send")
    }

    /**
     * Joins each tagged node's text pieces with ", ", and drops tagged nodes that have no text.
     */
    private fun texts(tag: String) = app.nodes().filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }

    private fun lines() = texts("terminal-line")

    /**
     * Unlike texts, collects every text under the tagged node and its descendants as separate
     * strings, or an empty list when the node is absent.
     */
    private fun textsIn(tag: String) = app.node(tag)?.all().orEmpty().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** A JSON-RPC method of the Moonraker stand-in over HTTP, its result. */
    private fun MoonrakerStandIn.rpc(method: String, params: String = "{}"): JsonObject {
        // Dots in the method name become slashes; for example, printer.print.start posts to url +
        // "printer/print/start". The url must end in a slash.
        val connection = URL(url + method.replace('.', '/')).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The params JSON is sent as the POST body.
        connection.outputStream.use { it.write(params.toByteArray()) }
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject
    }

    private fun MoonrakerStandIn.query(name: String) =
        rpc("printer.objects.query", """{"objects":{"$name":null}}""").getValue("result").jsonObject.getValue("status").jsonObject.getValue(name).jsonObject

    /**
     * Each poll sends a fresh query to the server.
     */
    private fun MoonrakerStandIn.awaitObject(what: String, name: String, check: (JsonObject) -> Boolean) = app.waitFor(what) { check(query(name)) }

    @Test
    fun `the terminal sends G-code and runs it again from its shortcut, clears, hides filtered lines and shows an unknown command as an error`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        openTerminal()

        send("M105")
        // Counts replies that start with T0:. There is one after the typed M105 and two once the
        // shortcut sends it again.
        app.waitFor("answer") { lines().count { it.startsWith("T0:") } == 1 }
        app.click("terminal-shortcut:M105")
        app.waitFor("second answer") { lines().count { it.startsWith("T0:") } == 2 }

        app.click("terminal-clear")
        app.waitFor("empty log") { lines().isEmpty() }

        app.click("terminal-filters")
        app.click("menu-item:terminal_filter___Suppress temperature messages")
        // The filter is confirmed as stored in the printer's app settings before anything is sent,
        // so the sends below are filtered.
        app.waitFor("filter selected") { graph.printerConfigRepository[id]?.appSettings?.selectedTerminalFilters?.size == 1 }
        send("M105")
        send("M118 after")
        // The later M118 echo is awaited first, so the earlier M105 reply has had time to show
        // before its absence is checked.
        app.waitFor("the line after") { "after" in lines() }
        assertTrue(lines().toString(), lines().none { it.startsWith("T0:") })

        send("FOO")
        // The error is the server's message, with the command in quotes.
        app.waitFor("error") { texts("terminal-error") == listOf("Unknown command:\"FOO\"") }
    }

    @Test
    fun `while the printer prints the input is off`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        openTerminal()
        // Writes a file of G28 followed by 300 moves. X runs 1 to 99 and then 0, three times over,
        // at Y20 and Z1.
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1" })
        standIn.rpc("printer.print.start", """{"filename":"cube.gcode"}""")
        app.await("terminal-printing-hint")
        // While the printer prints, the input is not on screen at all, not merely disabled.
        assertNull(app.node("terminal-input"))

        standIn.rpc("printer.print.cancel")
        app.await("terminal-input")
    }

    @Test
    fun `on OctoPrint the sent G-code shows as sent and acknowledged, and the style toggle flips the styled log`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        stops += standIn::stop
        startControls(url, BackendType.OctoPrint, standIn.apiKey)
        openTerminal()

        send("M105")
        app.waitFor("plain echo") { lines().containsAll(listOf("Send: M105", "Recv: ok")) }
        app.click("terminal-style")
        // The styled log shows only the command, without the Send: and Recv: lines.
        app.waitFor("styled log") { lines() == listOf("M105") }
        // The style toggle is stored in the printer's app settings.
        assertTrue(graph.printerConfigRepository[id]!!.appSettings!!.isStyledTerminal)
        app.click("terminal-style")
        app.waitFor("plain log") { "Send: M105" in lines() }
        assertFalse(graph.printerConfigRepository[id]!!.appSettings!!.isStyledTerminal)
    }

    @Test
    fun `signed in to OctoPrint, the filters menu lists its filter, which hides the lines it matches`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        stops += standIn::stop
        // The printer is saved through the sign-in screens, so its id comes from the sign-in and
        // the fixed id is not used.
        val printer = app.signInToOctoPrint(standIn, url)
        openTerminal()
        app.click("terminal-filters")
        app.click("menu-item:terminal_filter___Suppress temperature messages")
        app.waitFor("filter selected") { graph.printerConfigRepository[printer.id]?.appSettings?.selectedTerminalFilters?.size == 1 }
        send("M105")
        send("M117 after")
        app.waitFor("the line after") { "Send: M117 after" in lines() }
        // Checked only after the later M117 line appears, so the earlier M105 would have shown by
        // then.
        assertTrue(lines().toString(), "Send: M105" !in lines())
    }

    @Test
    fun `the assistant accepts each bed screw to the end and shows the turns of the screws tilt`() {
        val standIn = moonraker(bedLeveling = true)
        startControls(standIn.url, BackendType.Moonraker)
        openTerminal()
        send("G28")
        send("BED_SCREWS_ADJUST")
        (1..4).forEach { accepted ->
            app.waitFor("screw $accepted adjusting") { "Adjusting now" in textsIn("bed-level-screw:screw$accepted") }
            // Each accept must raise the server's accepted_screws count to the number of that
            // screw, from 1 to 4.
            app.click("bed-level-accept")
            standIn.awaitObject("$accepted accepted", "bed_screws") { it.getValue("accepted_screws").jsonPrimitive.int == accepted }
        }
        // After the fourth accept the server's bed_screws object is no longer active.
        assertFalse(standIn.query("bed_screws").getValue("is_active").jsonPrimitive.boolean)
        app.waitFor("bed screws done") { app.node("bed-level-support") == null }

        // New screw heights for the tilt calculation, with screw 1 at 0.0.
        standIn.screwHeights.apply { clear(); addAll(listOf(0.0, 0.25, -0.5, 0.0)) }
        send("SCREWS_TILT_CALCULATE")
        // By index, screw 1 must show Base, and screws 2 to 4 must show 00:30, 01:00 and 00:00 for
        // heights 0.25, -0.5 and 0.0.
        app.waitFor("turns") {
            listOf("Base", "00:30", "01:00", "00:00").withIndex().all { (i, turns) -> turns in textsIn("bed-level-screw:screw${i + 1}") }
        }
    }

    @Test
    fun `the assistant's probe calibration moves Z, leaves the accepted offset pending and ends on abort`() {
        val standIn = moonraker()
        startControls(standIn.url, BackendType.Moonraker)
        openTerminal()
        send("G28")
        send("PROBE_CALIBRATE")
        // Z starts at 1.5 mm, and one -0.1 step must show 1.4 mm.
        app.waitFor("Z") { texts("bed-level-z") == listOf("Z: 1.5 mm") }
        app.click("bed-level-testz:-0.1")
        app.waitFor("Z moved") { texts("bed-level-z") == listOf("Z: 1.4 mm") }
        app.click("bed-level-accept")
        standIn.awaitObject("pending offset", "configfile") { it.getValue("save_config_pending").jsonPrimitive.boolean }
        // The pending offset is compared as the server's three-decimal string.
        assertEquals("0.100", standIn.query("configfile").getValue("save_config_pending_items").jsonObject.getValue("probe").jsonObject.getValue("z_offset").jsonPrimitive.content)
        app.waitFor("calibration done") { app.node("bed-level-support") == null }

        send("PROBE_CALIBRATE")
        app.click("bed-level-abort")
        // The abort must end the server's manual_probe session, and then the assistant must leave.
        standIn.awaitObject("aborted", "manual_probe") { !it.getValue("is_active").jsonPrimitive.boolean }
        app.waitFor("assistant gone") { app.node("bed-level-support") == null }
    }

    @Test
    fun `a Z offset saved on the tune screen shows the save-config control, whose button saves it to the printer's configuration`() {
        val standIn = moonraker()
        signIn(standIn)
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1" })
        standIn.rpc("printer.print.start", """{"filename":"cube.gcode"}""")
        app.click("tune-controls-action")
        // Selects a 0.05 step, presses up once, then saves, which must leave a pending change in
        // the server's configfile.
        app.click("tune-z-step:0.05")
        app.click("tune-z-up")
        app.click("tune-z-save")
        standIn.awaitObject("pending save", "configfile") { it.getValue("save_config_pending").jsonPrimitive.boolean }
        standIn.rpc("printer.print.cancel")
        // Goes back from the tune screen to the controls.
        app.activity.onBackPressedDispatcher.onBackPressed()
        // The controls' view from before the tune screen stays until the transition ends
        app.waitFor("the controls alone") { app.nodes().count { it.config.getOrNull(SemanticsProperties.TestTag) == "controls-status" } == 1 && app.node("tune-screen") == null }

        app.click("save-config-button")
        standIn.awaitObject("saved", "configfile") { !it.getValue("save_config_pending").jsonPrimitive.boolean }
        // After saving, the server's configuration holds a z_offset of 1.950.
        assertEquals("1.950", standIn.query("configfile").getValue("config").jsonObject.getValue("probe").jsonObject.getValue("z_offset").jsonPrimitive.content)
        app.waitFor("control gone") { app.node("save-config") == null }
    }

    @Test
    fun `a command Klipper refuses, sent from the Send G-code control, shows once as a console error`() {
        val standIn = moonraker()
        signIn(standIn)
        val title = getString("klipper_console_error___title")
        app.click("send-gcode-other")
        app.enterValues("BAR_NOPE")
        app.waitFor("console error") { app.hasText(title) && app.hasText("Unknown command:\"BAR_NOPE\"") }
        // Closed, with the Send G-code control's own error dialog, it stays closed as the printer goes on
        app.waitFor("dialogs closed") { app.nodeWithText("OK")?.let { app.clickText("OK") }; !app.hasText(title) }
        app.click("send-gcode-other")
        app.enterValues("M118 after")
        // 20 idle passes give any repeated console error time to appear before the check that none
        // did.
        repeat(20) { app.idle() }
        assertFalse(app.hasText(title))
    }
}
