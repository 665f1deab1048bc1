/*
 * Tests the printer menu against two kinds of server, each started inside its test and stopped in
 * tearDown through the stops list. The Moonraker test writes a G-code file into the server's
 * gcodes folder, starts it with startPrintJobUseCase and cancels it from the menu. The OctoPrint
 * test sets a timed timelapse through the server's HTTP API, then edits interval and post roll
 * from the menu. It reads them back with the same helper.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class PrinterMenuTest {

    private val app = AppDriver()
    /**
     * Each test registers how to stop its server; tearDown runs them after closing the app.
     */
    private val stops = mutableListOf<() -> Unit>()
    private val id = "printer-menu"

    @After
    fun tearDown() {
        app.close()
        stops.forEach { it() }
    }

    @Test
    fun `while printing, a confirmed cancel print cancels the job`() {
        val standIn = MoonrakerStandIn(printSeconds = 600.0).start().also { stops += it::close }
        // The file goes straight into the server's gcodes folder, so the listing below holds just
        // this one file.
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" })
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        runBlocking {
            // single fails if the listing holds anything other than exactly one entry.
            val file = app.graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single()
            app.graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
        }
        app.waitFor("printing") { standIn.status("print_stats")["state"]?.jsonPrimitive?.content == "printing" }
        app.showPrinterMenu()
        app.click("menu-item:printer___cancel_print")
        app.clickText(getString("cancel_print_confirmation_action"))
        app.waitFor("cancelled") { standIn.status("print_stats")["state"]?.jsonPrimitive?.content == "cancelled" }
    }

    @Test
    fun `an OctoPrint timelapse set to timed takes an interval and a post roll, and refuses an empty value`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        stops += standIn::stop
        // Without a body it sends a GET, and with one a JSON POST; either way it returns the
        // response's config object.
        fun timelapse(body: String? = null): JsonObject {
            val connection = URL("$url/api/timelapse").openConnection() as HttpURLConnection
            connection.setRequestProperty("X-Api-Key", standIn.apiKey)
            body?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { out -> out.write(it.toByteArray()) }
            }
            // getValue throws if the response has no config key.
            return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject.getValue("config").jsonObject
        }
        // Starting at interval 2 and post roll 0 makes both menu edits visible as changes.
        timelapse("""{"type":"timed","interval":2,"postRoll":0}""")
        app.startControls(AppDriver.printer(id, url, BackendType.OctoPrint, standIn.apiKey))
        // As the sign-in does, the printer's capabilities are saved with it
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
        app.showPrinterMenu()

        app.click("menu-item:timelapse_interval")
        // An empty value must be refused before 10 is entered.
        app.type("menu-input", "")
        app.clickText(getString("menu___set_value"))
        app.waitFor("empty value refused") { app.hasText(getString("error_please_enter_a_value")) }
        app.type("menu-input", "10")
        app.clickText(getString("menu___set_value"))
        // content gives the primitive's text, here "10".
        app.waitFor("interval 10") { timelapse()["interval"]?.jsonPrimitive?.content == "10" }

        app.click("menu-item:timelapse_post_roll")
        app.type("menu-input", "5")
        app.clickText(getString("menu___set_value"))
        app.waitFor("post roll 5") { timelapse()["postRoll"]?.jsonPrimitive?.content == "5" }
        // Editing the values leaves the type timed.
        assertEquals("timed", timelapse()["type"]?.jsonPrimitive?.content)
    }
}
