/*
 * Exercises the power-device list of the controls against a local Moonraker server and a local
 * OctoPrint server. Devices are switched by tapping and set by slider or by colour menu. Each
 * change is confirmed twice: on the server through its own HTTP API, and on screen through the
 * device's state text. post sends JSON straight to the servers with java.net.http, bypassing the
 * app, so the check reads what the printer holds rather than what the app shows. stopStandIn holds
 * the current server's close and is replaced by each test, so tearDown closes the app and then
 * that one server.
 */
package de.norlevo.baseui.compose.controls.powerdevices

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.act
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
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
class PowerDeviceControlsTest {

    private val app = AppDriver()
    /**
     * Stays an empty lambda until a test assigns a close, so tearDown still runs if a server fails
     * to start.
     */
    private var stopStandIn = {}

    @After
    fun tearDown() {
        app.close()
        stopStandIn()
    }

    /**
     * The response body is parsed as a JSON object, and any other body throws. Moonraker calls
     * pass no key, so they send an empty X-Api-Key header.
     */
    private fun post(url: String, body: String, apiKey: String = ""): JsonObject {
        val request = HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json").header("X-Api-Key", apiKey).build()
        return Json.parseToJsonElement(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).jsonObject
    }

    /**
     * Joins every text part of the state node with ", ". The result is null when the node is
     * absent, and null never equals an expected state.
     */
    private fun stateOf(id: String) = app.node("power-device-state:$id")?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /** A tap on the device's switch, or on the device itself, and the printer's and the control's state after it. */
    private fun switch(id: String, tag: String, expected: Boolean, shown: String, actual: () -> Boolean) {
        // tag is either power-device-switch or power-device, so one helper covers both a tap on
        // the switch and a tap on the row.
        app.click("$tag:$id")
        // The wait ends only once the server's state and the shown text agree.
        app.waitFor("$id on=$expected") { actual() == expected && stateOf(id) == shown }
    }

    @Test
    fun `Moonraker's power device, light, PWM pin and fan are listed, switched and set, and the light coloured`() {
        // stopStandIn is assigned right after start, so the server is closed even if a later step
        // fails.
        val standIn = MoonrakerStandIn().start().also { stopStandIn = it::close }
        app.startControls(AppDriver.printer("power", standIn.url, BackendType.Moonraker))
        // Asks the device_power get_device endpoint for the device named printer and compares
        // result.printer with "on".
        fun printerOn() = post("${standIn.url}machine/device_power/get_device", """{"device":"printer"}""")["result"]!!.jsonObject["printer"]!!.jsonPrimitive.content == "on"
        // Reads the first entry of color_data as doubles; the colour steps expect four components
        // in it.
        fun led() = standIn.status("led chamber_light")["color_data"]!!.jsonArray[0].jsonArray.map { it.jsonPrimitive.doubleOrNull!! }
        // Device ids as the controls tag them, destructured in listing order.
        val (printer, light, pin, fan) = listOf("moonraker/gpio:printer", "klipper:led chamber_light", "klipper:output_pin buzzer", "fan")

        app.waitFor("devices") { stateOf(printer) == "On" && stateOf(light) == "Off" && stateOf(pin) == "0 %" && stateOf(fan) == "0 %" }
        val listed = app.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }.filter { it.startsWith("power-device:") }
        // The listing order is checked, not just membership: power device, light, pin, fan.
        assertEquals(listOf(printer, light, pin, fan).map { "power-device:$it" }, listed)

        // Switched off, then on, then off again by tapping the row instead of the switch.
        switch(printer, "power-device-switch", false, "Off", ::printerOn)
        switch(printer, "power-device-switch", true, "On", ::printerOn)
        switch(printer, "power-device", false, "Off", ::printerOn)

        // SetProgress 0.5 on the slider must set the pin's value to exactly 0.5 and show "50 %".
        app.await("power-device-slider:$pin").act(SemanticsActions.SetProgress) { it(0.5f) }
        app.waitFor("pin at 50 %") { standIn.status("output_pin buzzer")["value"]!!.jsonPrimitive.doubleOrNull == 0.5 && stateOf(pin) == "50 %" }
        app.await("power-device-slider:$fan").act(SemanticsActions.SetProgress) { it(0.5f) }
        // The fan speed is compared within 0.01, unlike the pin's exact 0.5.
        app.waitFor("fan at 50 %") { abs(standIn.status("fan")["speed"]!!.jsonPrimitive.doubleOrNull!! - 0.5) < 0.01 && stateOf(fan) == "50 %" }

        // The light's colour opens the colour menu: a component's value is asked for in the sheet's input dialog
        app.click("power-device-color:$light")
        app.waitFor("colour menu") { listOf("Red", "Green", "Blue", "White").all(app::hasText) }
        // Component 0 is the one led()[0] reads below.
        app.click("menu-item:color-componet-0")
        app.type("menu-input", "300")
        app.clickText(getString("menu___set_value"))
        // 300 is refused with the error text and must leave all four components at 0.
        app.waitFor("300 refused") { app.hasText(getString("error_please_enter_a_value")) }
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), led())
        app.type("menu-input", "128")
        app.clickText(getString("menu___set_value"))
        // 128 on a 0–255 scale arrives as 128 / 255 ≈ 0.502, while the other three components stay
        // 0.
        app.waitFor("red at 128") { abs(led()[0] - 128 / 255.0) < 0.001 && led().drop(1).all { it == 0.0 } }
    }

    @Test
    fun `OctoPrint's PSU and Tasmota plug are listed and switched on and off`() {
        val standIn = OctoPrintStandIn(port = 0)
        val url = standIn.start().also { stopStandIn = standIn::stop }
        app.startControls(AppDriver.printer("power", url, BackendType.OctoPrint, standIn.apiKey))
        // Asks the psucontrol plugin for getPSUState and reads isPSUOn.
        fun psuOn() = post("$url/api/plugin/psucontrol", """{"command":"getPSUState"}""", standIn.apiKey)["isPSUOn"]!!.jsonPrimitive.content == "true"
        // The ip and idx posted here are the last two parts of the lamp's id,
        // tasmota:tasmota:plug1:1.
        fun lampOn() = post("$url/api/plugin/tasmota", """{"command":"checkStatus","ip":"plug1","idx":"1"}""", standIn.apiKey)["currentState"]!!.jsonPrimitive.content == "on"
        val (psu, lamp) = listOf("psucontrol:psu", "tasmota:tasmota:plug1:1")

        // "Lamp" is the plug's label as shown on screen.
        app.waitFor("devices") { stateOf(psu) == "Off" && stateOf(lamp) == "Off" && app.hasText("Lamp") }
        // Each device is switched on and then off, with both states checked on the server.
        listOf(psu to ::psuOn, lamp to ::lampOn).forEach { (id, actual) ->
            switch(id, "power-device-switch", true, "On", actual)
            switch(id, "power-device-switch", false, "Off", actual)
        }
    }
}
