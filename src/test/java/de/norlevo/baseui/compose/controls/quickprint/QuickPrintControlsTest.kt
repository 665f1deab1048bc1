/*
 * Checks the quick-print list on the controls of a Moonraker printer. Three files are printed in
 * turn: one is then deleted, one completes and one is cancelled. Each entry's texts are then
 * matched against the app's own string resources, and a tap opens the file's details. print blocks
 * until the server's job history lists the file with the expected status, so each step finishes
 * before the next begins.
 */
package de.norlevo.baseui.compose.controls.quickprint

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.norlevo.baseui.compose.screens.filelist.FileListFragment
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.base.usecase.DeleteFileUseCase
import de.norlevo.octoapp.base.usecase.StartPrintJobUseCase
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.all
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class QuickPrintControlsTest {

    private val standIn = MoonrakerStandIn(printSeconds = 2.0).start()
    private val app = AppDriver()
    private val id = "moonraker"

    @After
    fun tearDown() {
        app.close()
        standIn.close()
    }

    private fun print(name: String, cancel: Boolean = false) = runBlocking {
        app.graph.startPrintJobUseCase().execute(StartPrintJobUseCase.Params(file = FileObject.File(path = name), instanceId = id))
        // The cancel comes right after the start, so box.gcode ends as cancelled rather than
        // completed.
        if (cancel) app.graph.cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(restoreTemperatures = false, instanceId = id))
        val status = if (cancel) "cancelled" else "completed"
        // Matches an exact JSON fragment of the history reply, so key order and spacing in that
        // reply matter.
        app.waitFor("$name $status") { URL(standIn.url + "server/history/list").readText().contains("\"filename\":\"$name\",\"status\":\"$status\"") }
    }

    /**
     * Flattens the Text parts of every node that all() returns for this node.
     */
    private fun SemanticsNode.texts() = all().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun `quick print lists the printed files with their last result and the current job marked, leaves out deleted ones and opens a file's details`() {
        // Each file is G28 followed by 40 moves.
        listOf("gone.gcode", "cube.gcode", "box.gcode").forEach { File(standIn.root, "gcodes/$it").writeText("G28\n" + (1..40).joinToString("\n") { i -> "G1 X$i Y20" }) }
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        print("gone.gcode")
        // Deleting after printing leaves a history entry for a file that no longer exists.
        runBlocking { app.graph.deleteFileUseCase().execute(DeleteFileUseCase.Params(FileObject.File(path = "gone.gcode"), id)) }
        print("cube.gcode")
        print("box.gcode", cancel = true)

        app.waitFor("both files") { app.node("quick-print:cube.gcode") != null && app.node("quick-print:box.gcode") != null }
        // The resource takes the time as its argument. Formatting it with "" and trimming leaves
        // the fixed words to search for.
        val success = getString("file_manager___file_details___last_print_at_x_success", "").trim()
        val failure = getString("file_manager___file_details___last_print_at_x_failure", "").trim()
        val currentJob = getString("widget_quick_print___current_job")
        app.waitFor("results") {
            val cube = app.node("quick-print:cube.gcode")?.texts().orEmpty().joinToString()
            val box = app.node("quick-print:box.gcode")?.texts().orEmpty().joinToString()
            // Expected: cube succeeded and is not current; box failed and, as the last job,
            // carries the current-job mark.
            success in cube && currentJob !in cube && failure in box && currentJob in box
        }
        // gone.gcode must be left out even though it is in the history.
        assertNull(app.node("quick-print:gone.gcode"))

        app.click("quick-print:cube.gcode")
        app.waitFor("details") { app.fragment is FileListFragment && app.node("file-details") != null && app.hasText("cube.gcode") }
    }
}
