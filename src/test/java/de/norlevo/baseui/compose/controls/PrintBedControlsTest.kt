package de.norlevo.baseui.compose.controls

import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.compose.controls.gcodepreview.GcodePreviewControlsViewModel
import de.norlevo.octoapp.MainActivity
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.viewmodels.GcodePreviewControlsViewModelCore.State
import de.norlevo.octoapp.viewmodels.OctolapseSupportViewModelCore
import de.norlevo.testing.AppDriver
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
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
class PrintBedControlsTest {

    private val graph = SharedBaseInjector.get()
    private val app = AppDriver()
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val closing = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        scope.cancel()
        app.close()
        closing.forEach { it() }
    }

    private fun startPrint(id: String, name: String) = runBlocking {
        // The named file must be listed exactly once; single throws otherwise, and the cast
        // requires a file entry.
        val file = graph.printerEngineProvider.printer(id).filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == name }
        graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = file as FileReference.File, instanceId = id))
    }

    // Three layers; every move of layer n is at Y = 20 n
    private val threeLayers = (1..3).joinToString("\n") { layer ->
        ";LAYER_CHANGE\nG0 X5 Y${layer * 20} Z${layer * 0.2}\n" + (1..10).joinToString("\n") { "G1 X${it * 10} Y${layer * 20} E${layer * 10 + it}" }
    }

    private fun previewOf(activity: MainActivity, id: String) = GcodePreviewControlsViewModel.Factory(id).let { factory ->
        ViewModelProvider(activity, factory)[factory.id, GcodePreviewControlsViewModel::class.java]
    }

    // The preview shows layers 2 and 3 of 3 as the print reaches them, and the renderer gets each, the head on its moves
    private fun assertFollowsLayers(viewModel: GcodePreviewControlsViewModel) {
        // For layer 2 the render context must give index 1, as layer indices start at 0, and head
        // Y 40f, since every move of layer n is at Y = 20 n.
        for (layer in 2..3) {
            app.waitFor("layer $layer") { app.hasText("Layer $layer of 3") }
            // The cast throws unless the preview is ready at the moment the screen names the
            // layer.
            val context = (viewModel.state.value as State.DataReady).renderContext.data.value
            assertEquals(layer - 1, context.layerIndex)
            assertEquals(layer * 20f, context.printHeadPosition?.second)
        }
    }

    @Test
    fun `the G-code preview shows the load error of a file gone before the app looked it up, loads it again once back, and follows the print's layer and head`() {
        // A Centauri print of 45 seconds.
        val standIn = CentauriStandIn(printSeconds = 45.0).start().also { closing += it::close }
        val file = File(standIn.root, "cube.gcode").apply { writeText(threeLayers) }
        // Another client starts the print, and the file goes before the app connects
        graph.printerConfigRepository.setActive(AppDriver.printer("elsewhere", standIn.url, BackendType.Centauri), "test")
        startPrint("elsewhere", "cube.gcode")
        // Deleting the file before the app connects makes the preview's load fail.
        file.delete()

        val activity = app.startControls(AppDriver.printer("preview", standIn.url, BackendType.Centauri))
        app.await("gcode-preview-error")
        val viewModel = previewOf(activity, "preview")
        val states = mutableListOf<State>()
        scope.launch { viewModel.state.collect { states += it } }
        // The file is restored before Try again, so the reload can succeed.
        file.writeText(threeLayers)
        app.clickText("Try again")
        app.waitFor("preview") { states.lastOrNull() is State.DataReady }
        // At least one Loading state with progress above zero must have been collected on the way
        // to DataReady.
        assertTrue(states.any { it is State.Loading && it.progress > 0f })
        assertFollowsLayers(viewModel)
    }

    @Test
    fun `on Moonraker the G-code preview follows the print's position in the file`() {
        val standIn = MoonrakerStandIn(printSeconds = 30.0).start().also { closing += it::close }
        File(standIn.root, "gcodes/cube.gcode").writeText("G28\n$threeLayers")
        val activity = app.startControls(AppDriver.printer("klipper", standIn.url, BackendType.Moonraker))
        startPrint("klipper", "cube.gcode")
        assertFollowsLayers(previewOf(activity, "klipper"))
    }

    @Test
    fun `on OctoPrint the G-code preview follows the print's position in the file`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start().also { closing += standIn::stop }
        File(standIn.folder, "cube.gcode").writeText(threeLayers)
        val activity = app.startControls(AppDriver.printer("octo", url, BackendType.OctoPrint, standIn.apiKey))
        // Octolapse plans its snapshots first; the print runs once the plan is accepted
        val octolapse = OctolapseSupportViewModelCore("octo")
        // Launched before the print starts, so the plan preview is caught and accepted as soon as
        // it appears.
        scope.launch { octolapse.state.collect { if (it is OctolapseSupportViewModelCore.State.SnapshotPlanPreview) octolapse.acceptSnapshotPlan() } }
        startPrint("octo", "cube.gcode")
        assertFollowsLayers(previewOf(activity, "octo"))
    }

    /**
     * The !! fails if the status has no excluded_objects entry.
     */
    private fun MoonrakerStandIn.excludedObjects() = status("exclude_object")["excluded_objects"]!!.jsonArray.map { it.jsonPrimitive.content }

    @Test
    fun `cancelling one of two objects excludes it on the printer and shows it cancelled`() {
        val standIn = MoonrakerStandIn(printSeconds = 120.0, excludeObject = true).start().also { closing += it::close }
        val objects = listOf("CUBE_A" to 50, "CUBE_B" to 150)
        // Each object is defined with its centre and a 20 by 20 square; CUBE_A at 50 spans 40 to
        // 60. Then 200 rounds print one move inside each object's block.
        File(standIn.root, "gcodes/two.gcode").writeText(
            objects.joinToString("\n") { (name, x) -> "EXCLUDE_OBJECT_DEFINE NAME=$name CENTER=$x,50 POLYGON=[[${x - 10},40],[${x + 10},40],[${x + 10},60],[${x - 10},60]]" } +
                "\nG28\n" + (1..200).joinToString("\n") { i ->
                    objects.joinToString("\n") { (name, x) -> "EXCLUDE_OBJECT_START NAME=$name\nG1 X${x + i % 10} Y50 Z0.2 E$i\nEXCLUDE_OBJECT_END NAME=$name" }
                }
        )
        app.startControls(AppDriver.printer("objects", standIn.url, BackendType.Moonraker))
        startPrint("objects", "two.gcode")

        app.click("cancel-object:CUBE_B")
        // Only CUBE_B is excluded, so the list must equal it exactly.
        app.waitFor("excluded object") { standIn.excludedObjects() == listOf("CUBE_B") }
        app.await("cancel-object-cancelled:CUBE_B")
        // The other object keeps its cancel control.
        assertTrue(app.node("cancel-object:CUBE_A") != null)
    }

    @Test
    fun `without exclude_object the printer's cancel object control stays hidden`() {
        val standIn = MoonrakerStandIn(printSeconds = 120.0).start().also { closing += it::close }
        File(standIn.root, "gcodes/plain.gcode").writeText("G28\n" + (1..200).joinToString("\n") { "G1 X${it % 100} Y20 Z0.2 E$it" })
        app.startControls(AppDriver.printer("plain", standIn.url, BackendType.Moonraker))
        startPrint("plain", "plain.gcode")
        // The preview of the same list shows for the print
        app.await("gcode-preview")
        assertNull(app.node("cancel-object"))
    }
}
