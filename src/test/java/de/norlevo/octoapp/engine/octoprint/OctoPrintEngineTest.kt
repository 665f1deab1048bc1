/*
 * Drives an OctoPrint engine from OctoPrintEngineBuilder against the server OctoPrintStandIn
 * starts, which is stopped after each test. Both tests read Message.Current statuses from the
 * engine's event flow. The first test runs temperatures, upload, a print with the Octolapse
 * snapshot plan accepted, pause, cancel, spools, power devices and delete as one sequence under a
 * 30-second limit. The second test checks that, with interpolateEvents, an injected target shows
 * up in the stream. Each engine is destroyed at the end of its test.
 */
package de.norlevo.octoapp.engine.octoprint

import de.norlevo.octoapp.engine.models.commands.FileCommand
import de.norlevo.octoapp.engine.models.commands.JobCommand
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.event.Message
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.request.forms.InputProvider
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.Buffer
import kotlinx.io.writeString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.octoprint.OctoPrintStandIn
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class OctoPrintEngineTest {

    /**
     * The server's URL comes from start, so each test reads it there rather than using a fixed
     * address.
     */
    private val standIn = OctoPrintStandIn(port = 0)

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun `pushes temperatures, runs a print of an uploaded file with Octolapse lists spools and switches the PSU and a Tasmota plug`() = runBlocking {
        val url = standIn.start()
        val engine = OctoPrintEngineBuilder {
            baseUrls = listOf(UrlWithHeaders(Url(url)))
            apiKey = standIn.apiKey
            httpClientSettings = HttpClientSettings()
        }
        // Each first call below collects this flow afresh and waits for the next matching status.
        val currents = engine.eventSource.eventFlow("test").filterIsInstance<Event.MessageReceived>()
            .mapNotNull { it.message as? Message.Current }
        withTimeout(30.seconds) {
            // Both targets are set in one call, and the wait needs both of them in the newest
            // sample.
            engine.printerApi.setTemperatureTargets(mapOf("bed" to 60f, "tool0" to 200f))
            currents.map { it.temps.last().components }.first { it["bed"]?.target == 60f && it["tool0"]?.target == 200f }

            val root = engine.filesApi.getAllFiles(FileOrigin.Gcode).files
            engine.filesApi.uploadFile(root, InputProvider { Buffer().apply { writeString("G28\n") } }, "cube.gcode") {}
            val cube = engine.filesApi.getAllFiles(FileOrigin.Gcode).files["cube.gcode"] as de.norlevo.octoapp.engine.models.files.FileObject.File
            // 4 bytes is the length of "G28\n", so the listed size matches the uploaded content.
            assertEquals(4L, cube.size)

            engine.filesApi.executeFileCommand(cube, FileCommand.PrintFile())
            val octolapse = (engine as OctoPrintEngine).octolapseApi
            // The preview's jobId is accepted before waiting for progress; requireNotNull fails
            // the test at once if no preview exists.
            octolapse.acceptSnapshotPlan(requireNotNull(octolapse.getSettingsAndState().snapshotPlanPreview?.jobId))
            currents.first { it.state.flags.printing && it.job?.file?.path == "cube.gcode" && (it.progress?.completion ?: 0f) > 0f }
            engine.jobApi.executeJobCommand(JobCommand.PauseJobCommand)
            // Pause is checked through the job's state text rather than the event stream.
            assertEquals("Paused", engine.jobApi.getJob().state.text)
            engine.jobApi.executeJobCommand(JobCommand.CancelJobCommand)
            currents.first { !it.state.flags.isPrinting() }

            val settings = engine.settingsApi.getSettings()
            // spools holds each material's id object, whose own id gives "1" and "2"; the last one
            // is activated on tool0.
            val spools = engine.materialsApi.getMaterials(settings).map { it.id }
            assertEquals(listOf("1", "2"), spools.map { it.id })
            engine.materialsApi.activateMaterial(spools.last(), "tool0")

            // The plugin map lists psucontrol at 1.0; the PSU is expected first and the Tasmota
            // plug second.
            val devices = engine.powerDevicesApi.getDevices(settings, mapOf("psucontrol" to "1.0"))
            assertEquals(listOf("psu", "tasmota:plug1:1"), devices.map { it.id })
            devices.forEach { it.turnOn() }
            assertEquals(listOf(true, true), devices.map { it.isOn() })
            // Only the plug is switched off, then its state is read back.
            devices.last().turnOff()
            assertEquals(false, devices.last().isOn())

            engine.filesApi.deleteFile(cube)
            // Indexing the root by a missing name returns null.
            assertNull(engine.filesApi.getAllFiles(FileOrigin.Gcode).files["cube.gcode"])
        }
        engine.destroy()
    }

    @Test
    fun `a target asked for with interpolation shows before the printer reports it`() = runBlocking {
        val url = standIn.start()
        val engine = OctoPrintEngineBuilder {
            baseUrls = listOf(UrlWithHeaders(Url(url)))
            apiKey = standIn.apiKey
            httpClientSettings = HttpClientSettings()
            interpolateEvents = true
        }
        val currents = engine.eventSource.eventFlow("test").filterIsInstance<Event.MessageReceived>()
            .mapNotNull { it.message as? Message.Current }
        withTimeout(30.seconds) {
            // UNDISPATCHED starts collecting immediately, so the subscription exists before the
            // injection and the 42 cannot be missed.
            val interpolated = async(start = CoroutineStart.UNDISPATCHED) { currents.first { it.temps.lastOrNull()?.components?.get("bed")?.target == 42f } }
            // A status carrying temperature samples arrives before the injection, since the check
            // reads temps.lastOrNull.
            currents.first { it.temps.isNotEmpty() }
            engine.eventSource.injectInterpolatedTemperatureTarget(mapOf("bed" to 42f))
            // The inner 5-second limit bounds the wait for the injected 42 within the outer 30
            // seconds.
            withTimeout(5.seconds) { interpolated.await() }
        }
        engine.destroy()
    }
}
