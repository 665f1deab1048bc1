/*
 * Runs CentauriEngine against a CentauriStandIn in one test that covers the whole path. It probes,
 * sets the bed temperature, uploads and lists a file, prints it, pauses and cancels the job, reads
 * the file's print history and deletes the file. currentMessages keeps the newest Current message
 * from the event stream in a state flow. await waits up to 30 seconds for one that passes a check,
 * so each step is verified by the status or listing it leads to.
 */
package de.norlevo.octoapp.engine.centauri

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.request.forms.InputProvider
import io.ktor.http.Url
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.Buffer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.centauri.CentauriStandIn

@RunWith(RobolectricTestRunner::class)
class CentauriEngineTest {

    /**
     * A new server for each test instance; tearDown cancels the collectors before it closes the
     * server.
     */
    private val printer = CentauriStandIn().start()
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        printer.close()
    }

    private fun PrinterEngine.currentMessages() = MutableStateFlow<Message.Current?>(null).also { current ->
        scope.launch {
            // The safe cast skips messages that are not Current, so the last Current stays in
            // place.
            eventSource.eventFlow("test").filterIsInstance<Event.MessageReceived>().collect { (it.message as? Message.Current)?.let { m -> current.value = m } }
        }
    }

    /**
     * filterNotNull skips the first null before check sees any message.
     */
    private suspend fun MutableStateFlow<Message.Current?>.await(check: (Message.Current) -> Boolean) =
        withTimeout(30.seconds) { filterNotNull().first(check) }

    @Test
    fun `engine streams status, sets temperatures, manages files and runs a print`() = runBlocking {
        val engine = CentauriEngineBuilder {
            it.baseUrls = listOf(UrlWithHeaders(Url(printer.url)))
            it.httpClientSettings = HttpClientSettings()
        }
        val current = engine.currentMessages()
        assertTrue(engine.probe(throwException = true))

        engine.printerApi.setTemperatureTargets(mapOf("centauri_bed" to 60f))
        // Needs the target at 60 and a reading above 30, so the bed must have warmed. actual!!
        // throws, and the test fails, if the reading is missing.
        current.await { m -> m.temps.last().components["centauri_bed"]?.let { it.target == 60f && it.actual!! > 30f } == true }

        // 60 bytes: M104 S210, two ;LAYER_CHANGE markers that the job should report as totalLayer
        // 2, and two moves.
        val gcode = "M104 S210\n;LAYER_CHANGE\nG1 X10 Y10\n;LAYER_CHANGE\nG1 X20 Y20\n".encodeToByteArray()
        val root = engine.filesApi.getAllFiles(FileOrigin.Gcode).files
        // The InputProvider gives no size, yet the listed size must equal all 60 bytes.
        engine.filesApi.uploadFile(root, InputProvider { Buffer().apply { write(gcode) } }, "cube.gcode") {}
        val file = engine.filesApi.getAllFiles(FileOrigin.Gcode).files.children!!.single { it.name == "cube.gcode" } as FileReference.File
        assertEquals(gcode.size.toLong(), file.size)

        engine.filesApi.executeFileCommand(file, FileCommand.PrintFile())
        val printing = current.await { it.state.flags.printing && it.job != null }
        assertEquals("cube.gcode", printing.job?.file?.name)
        assertEquals(2, printing.progress?.totalLayer)
        // No call sets the nozzle, so a target of 210 can come only from the file's M104 S210.
        current.await { it.temps.last().components["centauri_nozzle"]?.target == 210f }

        engine.jobApi.executeJobCommand(JobCommand.PauseJobCommand)
        current.await { it.state.flags.paused }
        engine.jobApi.executeJobCommand(JobCommand.CancelJobCommand)
        current.await { !it.state.flags.isPrinting() }

        val history = (engine.filesApi.getFile(FileOrigin.Gcode, "/cube.gcode", isDirectory = false) as FileObject.File).prints
        // After the cancel, the file's history must count exactly one failure.
        assertEquals(1, history?.failure)

        engine.filesApi.deleteFile(file)
        // none is also true for an empty listing.
        assertTrue(engine.filesApi.getAllFiles(FileOrigin.Gcode).files.children!!.none { it.name == "cube.gcode" })
        engine.destroy()
    }
}
