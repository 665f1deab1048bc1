/*
 * Runs a Moonraker engine from MoonrakerEngineBuilder against the local server that
 * MoonrakerStandIn starts, set up with API key "key". Status reaches the tests through
 * currentFlow, which collects Message.Current events into a state flow on a background scope.
 * awaitCurrent then suspends until a status matches or 20 seconds pass. The first test walks
 * heating, upload, download, print, pause, cancel, raw G-code and delete in order, each step
 * waiting on the streamed status. The other tests check error mapping and the guest fallback, and
 * tearDown cancels the collectors and closes the server.
 */
package de.norlevo.octoapp.engine.moonraker

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.exceptions.GcodeExecutionFailedException
import de.norlevo.octoapp.engine.exceptions.MoveOutOfRangeException
import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.commands.GcodeCommand
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.commands.PrintHeadCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.engine.models.files.FileReference
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.request.forms.InputProvider
import io.ktor.http.Url
import io.ktor.utils.io.toByteArray
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class MoonrakerEngineTest {

    /**
     * A new server starts for every test, since JUnit creates a fresh instance per test method,
     * and tearDown closes it.
     */
    private val standIn = MoonrakerStandIn(apiKey = "key", printSeconds = 6.0).start()
    /**
     * Collectors launched by currentFlow run here, so one cancel in tearDown stops them all.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        standIn.close()
    }

    /**
     * apiKey defaults to the key the server was started with; passing another value exercises the
     * guest fallback.
     */
    private fun engine(apiKey: String = "key") = MoonrakerEngineBuilder {
        baseUrls = listOf(UrlWithHeaders(Url(standIn.url)))
        this.apiKey = apiKey
        httpClientSettings = HttpClientSettings()
    }

    /** The latest status the engine streamed. */
    private fun PrinterEngine.currentFlow() = MutableStateFlow<Message.Current?>(null).also { current ->
        scope.launch {
            // Only Message.Current payloads of MessageReceived events are kept; the flow holds
            // null until the first status arrives.
            eventSource.eventFlow("test").filterIsInstance<Event.MessageReceived>().map { it.message }.filterIsInstance<Message.Current>().collect { current.value = it }
        }
    }

    /**
     * first skips the initial null; withTimeout turns a predicate that never matches into a
     * timeout exception after 20 seconds instead of a hang.
     */
    private suspend fun MutableStateFlow<Message.Current?>.awaitCurrent(predicate: (Message.Current) -> Boolean) =
        withTimeout(20.seconds) { first { it != null && predicate(it) }!! }

    /**
     * Reads the newest temperature sample; last throws if temps is empty.
     */
    private fun Message.Current.temperature(component: String) = temps.last().components[component]

    @Test
    fun `engine streams the printer, sets temperatures, manages files, prints and runs G-code`() = runBlocking {
        val engine = engine()
        val current = engine.currentFlow()
        // Waits until the printer is ready and the extruder reads 22, the starting value the
        // heating check below compares against.
        current.awaitCurrent { it.temperature("extruder")?.actual == 22f && it.state.flags.ready }

        engine.printerApi.setTemperatureTargets(mapOf("extruder" to 200f))
        // Heating shows as the target reaching 200 and the actual value rising above the starting
        // 22.
        current.awaitCurrent { it.temperature("extruder")?.target == 200f && it.temperature("extruder")!!.actual!! > 22f }

        // Homing, a bed target of 55, then 300 moves; the bed target later shows that the file ran
        // up to the cancel.
        val gcode = ("G28\nM140 S55\n" + (1..300).joinToString("\n") { "G1 X${it % 100} Y20 Z1 E$it" }).toByteArray()
        val root = engine.filesApi.getAllFiles(FileOrigin.Gcode).files
        // The upload goes into the root folder from the listing; the progress callback is ignored.
        engine.filesApi.uploadFile(root, InputProvider { Buffer().apply { write(gcode) } }, "cube.gcode") {}
        val file = engine.filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().single { it.name == "cube.gcode" } as FileReference.File
        assertEquals(gcode.size.toLong(), file.size)
        // The download must return exactly the bytes uploaded.
        assertTrue(gcode.contentEquals(engine.filesApi.downloadFile(file) { it.toByteArray() }))

        engine.filesApi.executeFileCommand(file, FileCommand.PrintFile())
        // Waiting for nonzero progress on cube.gcode makes the pause hit a running job.
        current.awaitCurrent { it.state.flags.printing && (it.progress?.completion ?: 0f) > 0f && it.job?.file?.path == "cube.gcode" }
        engine.jobApi.executeJobCommand(JobCommand.PauseJobCommand)
        current.awaitCurrent { it.state.flags.paused }
        engine.jobApi.executeJobCommand(JobCommand.CancelJobCommand)
        val cancelled = current.awaitCurrent { !it.state.flags.isPrinting() }
        // Progress under 100 shows the job ended through the cancel, not by finishing.
        assertTrue(cancelled.progress!!.completion!! < 100f)
        // The file's G-code ran up to the cancel
        assertEquals(55f, cancelled.temperature("heater_bed")?.target)

        // M140 S0 resets the bed target to 0, which the stream must then report.
        engine.printerApi.executeGcodeCommand(GcodeCommand.Single("M140 S0"))
        current.awaitCurrent { it.temperature("heater_bed")?.target == 0f }

        engine.filesApi.deleteFile(file)
        assertFalse(engine.filesApi.getAllFiles(FileOrigin.Gcode).files.children.orEmpty().any { it.name == "cube.gcode" })
        engine.destroy()
    }

    @Test
    fun `commands the printer rejects become user-facing errors`() = runBlocking {
        val engine = engine()
        // FOO is no G-code the printer knows; the engine must raise GcodeExecutionFailedException
        // carrying the printer's "Unknown command" text.
        val error = runCatching { engine.printerApi.executeGcodeCommand(GcodeCommand.Single("FOO")) }.exceptionOrNull()
        assertTrue(error is GcodeExecutionFailedException && error.message!!.contains("Unknown command"))

        engine.printerApi.executeGcodeCommand(GcodeCommand.Single("G28"))
        // After homing, a jog of 1000 on X must come back as MoveOutOfRangeException.
        val move = runCatching { engine.printerApi.executePrintHeadCommand(PrintHeadCommand.JogPrintHeadCommand(x = 1000f, y = 0f, z = 0f)) }.exceptionOrNull()
        assertTrue(move is MoveOutOfRangeException)
        engine.destroy()
    }

    @Test
    fun `a wrong API key makes the user a guest`() = runBlocking {
        // A wrong key yields a user in the guests group; the right key yields one with no groups.
        assertEquals(listOf("guests"), engine(apiKey = "wrong").userApi.getCurrentUser().groups)
        assertEquals(emptyList<String>(), engine().userApi.getCurrentUser().groups)
    }
}
