/*
 * Tests RefreshBedMeshUseCase against a MoonrakerStandIn started with or without bed_mesh, reached
 * through an app that AppDriver starts for the printer "mesh". startSignedIn starts the server,
 * registers it and updates the instance capabilities before the refresh use case runs. The rpc
 * helper reads the server's gcode store and bed_mesh object over HTTP. The test can then check
 * what the printer received and compare the probed matrix with the one the app reads back through
 * its settings API.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.testing.AppDriver
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class RefreshBedMeshUseCaseTest {

    private val graph = SharedBaseInjector.get()
    private val app = AppDriver()
    /**
     * Null until startSignedIn runs, so tearDown closes a server only if the test started one.
     */
    private var standIn: MoonrakerStandIn? = null

    @After
    fun tearDown() {
        app.close()
        standIn?.close()
    }

    // Signed in: the printer with the settings the sign-in saves
    private fun startSignedIn(bedMesh: Boolean) {
        // Stored in the field for tearDown and kept as a local for the calls that follow.
        val standIn = MoonrakerStandIn(bedMesh = bedMesh).start().also { standIn = it }
        app.startControls(AppDriver.printer("mesh", standIn.url, BackendType.Moonraker))
        // Runs before any test step, so the saved instance holds the capabilities fetched from
        // this server.
        runBlocking { graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params("mesh")) }
    }

    /**
     * Sends a GET when body is empty and a POST carrying body otherwise. It returns the "result"
     * member of the JSON reply, and a reply without that member throws NullPointerException
     * through !!.
     */
    private fun MoonrakerStandIn.rpc(method: String, body: String = ""): JsonElement {
        val connection = URL(url + method).openConnection() as HttpURLConnection
        if (body.isNotEmpty()) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject["result"]!!
    }

    @Test
    fun `a bed mesh refresh homes and calibrates the printer, whose settings then give the new mesh`() {
        startSignedIn(bedMesh = true)
        runBlocking { graph.refreshBedMeshUseCase().execute(RefreshBedMeshUseCase.Param("mesh")) }

        val printer = standIn!!
        // Keeps only the entries of type "command" and maps them to their message text; the last
        // two must be the homing and the calibration, in that order.
        val commands = printer.rpc("server/gcode_store").jsonObject["gcode_store"]!!.jsonArray.map { it.jsonObject }
            .filter { it["type"]!!.jsonPrimitive.content == "command" }.map { it["message"]!!.jsonPrimitive.content }
        assertEquals(listOf("G28", "BED_MESH_CALIBRATE PROFILE=octoapp"), commands.takeLast(2))
        val mesh = printer.rpc("printer/objects/query", """{"objects":{"bed_mesh":null}}""").jsonObject["status"]!!.jsonObject["bed_mesh"]!!.jsonObject
        val probed = mesh["probed_matrix"]!!.jsonArray.map { row -> row.jsonArray.map { it.jsonPrimitive.float } }
        // The server's probed matrix must have 3 rows before the app's mesh is compared with it.
        assertEquals(3, probed.size)
        // Waits until the matrix read through the settings API equals the probed one taken from
        // the server.
        app.waitFor("new mesh") { runBlocking { graph.printerEngineProvider.printer("mesh").settingsApi.getSettings().bedMesh?.matrix } == probed }
    }

    @Test
    fun `without bed_mesh the printer has no command to refresh the mesh`() {
        startSignedIn(bedMesh = false)
        val error = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { graph.refreshBedMeshUseCase().execute(RefreshBedMeshUseCase.Param("mesh")) }
        }
        // The use case fails with IllegalArgumentException and this exact message.
        assertEquals("Command to refresh mesh not available", error.message)
    }
}
