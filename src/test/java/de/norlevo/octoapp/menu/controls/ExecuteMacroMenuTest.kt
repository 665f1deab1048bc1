/*
 * Opens the controls of a Moonraker printer and runs the SET_BED_TEMP macro from the Send G-code
 * control. Its TEMP input first gets a non-number and then 70. Success is read from the server's
 * heater_bed status, so the test passes only once the value reaches the printer.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class ExecuteMacroMenuTest {

    private val app = AppDriver()
    private val standIn = MoonrakerStandIn().start()

    @After
    fun tearDown() {
        app.close()
        standIn.close()
    }

    @Test
    fun `a macro from the Send G-code control asks for its number input and runs with it`() {
        app.startControls(AppDriver.printer("macro", standIn.url, BackendType.Moonraker))
        // As the sign-in does, the printer's macros are saved with it
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params("macro")) }

        app.click("send-gcode-macro:SET_BED_TEMP")
        app.click("menu-item:macro-input/TEMP")
        // abc must be refused with the enter-a-number error, leaving the input open for 70.
        app.type("menu-input", "abc")
        app.clickText(getString("menu___set_value"))
        app.waitFor("abc refused") { app.hasText(getString("error_please_enter_a_number")) }
        app.type("menu-input", "70")
        app.clickText(getString("menu___set_value"))
        app.click("menu-item:execute")
        // heater_bed's target on the server must read 70.0.
        app.waitFor("bed target 70") { standIn.status("heater_bed")["target"]?.jsonPrimitive?.double == 70.0 }
    }
}
