package de.norlevo.baseui.compose.controls

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.BaseChangeTemperaturesUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.all
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class ToolControlsTest {

    private val id = "tools"
    private val app = AppDriver()
    private lateinit var standIn: MoonrakerStandIn

    @After
    fun tearDown() {
        app.close()
        standIn.close()
    }

    /** The stand-in saved, its capabilities and profile read as at sign-in, and its controls shown. */
    private fun startControls(standIn: MoonrakerStandIn) {
        this.standIn = standIn.start()
        app.graph.printerConfigRepository.setActive(AppDriver.printer(id, standIn.url, BackendType.Moonraker), "test")
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
        // The config is read back from the repository, so the screen sees what was saved; !! fails
        // if it was not stored.
        app.startControls(app.graph.printerConfigRepository[id]!!)
    }

    private fun toolhead() = standIn.status("toolhead")
    /**
     * The first three entries are X, Y and Z; index 3 is E, which the extrude test reads.
     */
    private fun position() = toolhead()["position"]!!.jsonArray.map { it.jsonPrimitive.double }

    /**
     * Waits for the printer's position, then for the screen's text of it in whole numbers, so 10.0
     * shows as 10.
     */
    private fun awaitPosition(x: Double, y: Double, z: Double) {
        app.waitFor("position $x/$y/$z") { position().take(3) == listOf(x, y, z) }
        app.waitFor("position $x/$y/$z shown") { app.hasText(getString("move_controls___position", x.toInt(), y.toInt(), z.toInt())) }
    }

    private fun awaitTextContaining(text: String) = app.waitFor(text) {
        // Matches any node whose text contains the given string, not just equals it.
        app.nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true }
    }

    /** Clicks the option showing [text] inside the node tagged [tag]. */
    private fun clickIn(tag: String, text: String) {
        // Of the tagged node and its descendants, takes the last one that is clickable and has a
        // text exactly equal to the option, then calls its click action directly.
        app.await(tag).all().last { node ->
            SemanticsActions.OnClick in node.config && node.all().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        }.config[SemanticsActions.OnClick].action!!()
        app.idle()
    }

    @Test
    fun `move control homes, jogs by its step, moves to a position and runs Z tilt, with feed rate and direction from its settings`() {
        startControls(MoonrakerStandIn())
        app.click("move-home-all")
        app.waitFor("homed") { toolhead()["homed_axes"]!!.jsonPrimitive.content == "xyz" }
        awaitPosition(0.0, 0.0, 0.0)
        // A step of 10 makes each jog below move 10 mm.
        app.click("move-step-10")
        app.click("move-x-positive")
        awaitPosition(10.0, 0.0, 0.0)
        app.click("move-y-positive")
        awaitPosition(10.0, 10.0, 0.0)

        // Move settings: X at 3000 mm/min and inverted; an empty feed rate is refused and 3000 stays
        app.click("move-action")
        app.click("menu-item:x_feedrate")
        // 3000 typed into the menu's input sets the X feed rate.
        app.type("menu-input", "3000")
        app.clickText(getString("menu___set_value"))
        app.waitFor("X feed rate 3000") { app.graph.printerConfigRepository[id]?.appSettings?.moveXFeedRate == 3000 }
        app.click("menu-item:x_feedrate")
        app.type("menu-input", "")
        app.clickText(getString("menu___set_value"))
        app.waitFor("empty feed rate refused") { app.hasText(getString("error_please_enter_a_value")) }
        // The refused empty value leaves the stored 3000 unchanged.
        assertEquals(3000, app.graph.printerConfigRepository[id]?.appSettings?.moveXFeedRate)
        app.clickText(app.activity.getString(android.R.string.cancel))
        app.click("menu-item:x_inverted")
        app.waitFor("X inverted") { app.graph.printerConfigRepository[id]?.appSettings?.moveXInverted == true }
        // Pops back from the settings to the controls.
        app.host.navController.popBackStack()
        app.idle()

        app.click("move-x-positive")
        // With X inverted, the positive button moves X from 10 back to 0, at the 3000 feed rate
        // checked below.
        awaitPosition(0.0, 10.0, 0.0)
        assertEquals(3000.0, standIn.status("gcode_move")["speed"]!!.jsonPrimitive.double, 0.0)

        // Below X 0 the printer refuses the move: the engine's error shows, the position stays
        app.click("move-x-positive")
        app.waitFor("out of range error") { app.hasText(getString("error___move_out_of_range")) }
        app.clickText(app.activity.getString(android.R.string.ok))
        awaitPosition(0.0, 10.0, 0.0)

        app.click("move-to")
        // The three values are X, Y and Z.
        app.enterValues("100", "100", "20")
        awaitPosition(100.0, 100.0, 20.0)

        app.clickText(getString("move_controls___z_tilt_adjust"))
        app.waitFor("Z tilt applied") { standIn.status("z_tilt")["applied"]!!.jsonPrimitive.content == "true" }
    }

    @Test
    fun `with two extruders the tool is chosen, and a typed length is extruded once hot and offered again`() {
        // Two extruders and a minimum extrude temperature of 170.
        startControls(MoonrakerStandIn(extruders = 2, minExtrudeTemp = 170.0))
        app.await(getString("widget_multi_tool___title")).all().let { tool ->
            val texts = tool.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            // Without the title and the explainer, the tool's texts must be off, 1 and 2 in that
            // order.
            assertEquals(listOf(getString("target_off"), "1", "2"), texts.filter { it != getString("widget_multi_tool___title") && it != getString("widget_multi_tool___explainer") })
        }
        clickIn(getString("widget_multi_tool___title"), "2")
        // Choosing 2 makes extruder1 the active extruder.
        app.waitFor("extruder1 active") { toolhead()["extruder"]!!.jsonPrimitive.content == "extruder1" }

        // An empty length is refused by the dialog; a cold extruder refuses to extrude
        app.click("extrude-other")
        app.enterValues("")
        // The error is compared directly with the expected string.
        assertEquals(getString("error_please_enter_a_value"), app.enterValueInputs().single().error)
        app.enterValues("5")
        app.waitFor("error dialog") { app.hasText(getString("error_general")) }
        app.clickText(getString("show_details"))
        awaitTextContaining("Extrude below minimum temp")
        app.clickText(app.activity.getString(android.R.string.ok))
        // E stays at 0 after the refused extrusion.
        assertEquals(0.0, position()[3], 0.0)

        runBlocking { app.graph.setTargetTemperaturesUseCase().execute(BaseChangeTemperaturesUseCase.Params(BaseChangeTemperaturesUseCase.Temperature(200f, "extruder1"), id)) }
        // 199 is above the 170 minimum, so the next extrusion can run.
        app.waitFor("extruder1 at 200 °C") { standIn.status("extruder1")["temperature"]!!.jsonPrimitive.double >= 199.0 }
        app.click("extrude-other")
        app.enterValues("5")
        app.waitFor("E moved by 5") { position()[3] == 5.0 }
        // The earlier length is now offered as a button; it extrudes 5 again, bringing E to 10.
        app.clickText(getString("widget_extrude___length", "5"))
        app.waitFor("E moved by 5 again") { position()[3] == 10.0 }
    }
}
