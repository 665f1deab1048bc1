/*
 * Runs BambuEngine against a BambuStandIn built with printSeconds = 8.0 and reached at its MQTT
 * URL. Files go through the FTP port that init sets. init also puts the server's certificate on
 * the trust list, and both must happen before any engine is built. currentFlow keeps the newest
 * Current message from the event source in a state flow, and awaitCurrent waits on it. That way
 * every command is checked by the status it leads to. The tests cover the whole control path, file
 * names with doubled spaces, access-code checks in probe, and the failing download of a missing
 * file.
 */
package de.norlevo.octoapp.engine.bambu

import de.norlevo.octoapp.engine.PrinterEngine
import de.norlevo.octoapp.engine.bambu.exceptions.FileNotFoundOnBambuFtpException
import de.norlevo.octoapp.engine.exceptions.InvalidApiKeyException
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
import io.ktor.utils.io.toByteArray
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.bambu.BambuStandIn
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class BambuEngineTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts its own server.
     */
    private val standIn = BambuStandIn(printSeconds = 8.0).start()
    private val scope = CoroutineScope(Dispatchers.Default)

    init {
        // The stand-in's certificate is trusted only through the trust list
        SharedConstants.bambuTlsCert = listOf(standIn.certificatePem)
        // BambuFtpPort is global, set to the port this server actually uses; engine() reads it
        // only after this point.
        Constants.BambuFtpPort = standIn.ftpPortInUse
    }

    @After
    fun tearDown() {
        scope.cancel()
        standIn.close()
        // Cleared so that the global trust list does not keep this certificate for later tests.
        SharedConstants.bambuTlsCert = emptyList()
    }

    /**
     * apiKey is the access code and the serial joined by a slash; passing a different accessCode
     * lets a test offer wrong credentials.
     */
    private fun engine(accessCode: String = standIn.accessCode) = BambuEngineBuilder {
        baseUrls = listOf(UrlWithHeaders(Url(standIn.mqttUrl)))
        apiKey = "$accessCode/${standIn.serial}"
        httpClientSettings = HttpClientSettings()
    }

    /**
     * Null means no message yet. The collector runs in scope until tearDown cancels it.
     */
    private fun PrinterEngine.currentFlow() = MutableStateFlow<Message.Current?>(null).also { current ->
        scope.launch {
            eventSource.eventFlow("test").filterIsInstance<Event.MessageReceived>().map { it.message }.filterIsInstance<Message.Current>().collect { current.value = it }
        }
    }

    /**
     * Skips the first null and every message that does not match, and fails after 30 seconds. The
     * !! cannot throw, because the predicate rejects null.
     */
    private suspend fun MutableStateFlow<Message.Current?>.awaitCurrent(predicate: (Message.Current) -> Boolean) =
        withTimeout(30.seconds) { first { it != null && predicate(it) }!! }

    /**
     * Wraps data in an InputProvider of known length; each read gets a fresh Buffer that holds all
     * of it.
     */
    private fun bytes(data: ByteArray) = InputProvider(data.size.toLong()) { Buffer().apply { write(data) } }

    /**
     * Builds a zip with a single entry, Metadata/plate_1.gcode, that holds the G-code.
     */
    private fun threeMf(gcode: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("Metadata/plate_1.gcode"))
            zip.write(gcode.toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    @Test
    fun `engine streams the printer, sets temperatures, manages files, prints a 3mf and loads an AMS slot`() = runBlocking {
        val engine = engine()
        val current = engine.currentFlow()
        // Requires both readiness and an actual nozzle reading, so the temperature checks that
        // follow have data to compare.
        current.awaitCurrent { it.state.flags.ready && it.temps.last().components["tool0"]?.actual != null }

        engine.printerApi.setTemperatureTargets(mapOf("tool0" to 210f, "bed" to 60f))
        // A bed reading above 30 shows the bed is really heating toward 60, not only that the
        // target was accepted.
        current.awaitCurrent { it.temps.last().components["tool0"]?.target == 210f && it.temps.last().components["bed"]!!.actual!! > 30f }

        val files = engine.filesApi
        val root = files.getAllFiles(FileOrigin.Gcode).files
        // Starts with M104 S215 and M140 S65, followed by 400 moves.
        val gcode = "M104 S215\nM140 S65\n" + (1..400).joinToString("\n") { "G1 X${it % 100} Y20 E$it" }
        files.uploadFile(root, bytes(threeMf(gcode)), "Benchy.gcode.3mf") {}
        files.createFolder(root, "parts")
        // The folder is read back by path so the upload goes into the listed folder object.
        val folder = files.getFile(FileOrigin.Gcode, "/parts", isDirectory = true) as FileReference.Folder
        files.uploadFile(folder, bytes("G28".toByteArray()), "old.gcode") {}
        val old = files.getFile(FileOrigin.Gcode, "/parts/old.gcode", isDirectory = false)
        // The move renames the file inside the same folder, so the listing afterwards must hold
        // only moved.gcode.
        files.executeFileCommand(old, FileCommand.MoveFile("/parts/moved.gcode"))
        assertEquals(listOf("moved.gcode"), (files.getFile(FileOrigin.Gcode, "/parts", true) as FileReference.Folder).children?.map { it.name })
        assertEquals("G28", files.downloadFile(files.getFile(FileOrigin.Gcode, "/parts/moved.gcode", false) as FileReference.File) { it.toByteArray().decodeToString() })
        files.deleteFile(files.getFile(FileOrigin.Gcode, "/parts/moved.gcode", false))
        // Sorted so the check does not depend on listing order. parts must still be there after
        // its only file was deleted.
        assertEquals(listOf("Benchy.gcode.3mf", "parts"), files.getAllFiles(FileOrigin.Gcode).files.children?.map { it.name }?.sorted())

        val benchy = files.getFile(FileOrigin.Gcode, "/Benchy.gcode.3mf", false) as FileObject.File
        // The print start settings come from the engine for this file and are passed on unchanged.
        files.executeFileCommand(benchy, FileCommand.PrintFile(files.getPrintStartSettings(benchy)))
        // The display name "Benchy" means the job drops the .gcode.3mf suffix, and progress above
        // 0 shows the job has actually advanced.
        current.awaitCurrent { it.state.flags.printing && it.job?.file?.display == "Benchy" && (it.progress?.completion ?: 0f) > 0f }
        engine.jobApi.executeJobCommand(JobCommand.PauseJobCommand)
        current.awaitCurrent { it.state.flags.paused }
        engine.jobApi.executeJobCommand(JobCommand.CancelJobCommand)
        // The AMS load below only starts once the cancelled job has brought the printer back to
        // ready.
        current.awaitCurrent { it.state.flags.ready }

        // mmuApi is nullable, and requireNotNull throws IllegalArgumentException if this engine
        // has none.
        requireNotNull(engine.mmuApi).loadSlot(unitId = 0, slotId = 2)
        val ams = current.awaitCurrent { it.mmu?.activeSlotIndex == 2 }.mmu!!
        // single fails unless there is exactly one AMS unit, and that unit's slot 2 must report
        // PETG.
        assertEquals("PETG", ams.units.single().slots[2].trayType)
        engine.destroy()
    }

    @Test
    fun `a file name with two spaces in a row is listed and read back as it is`() = runBlocking {
        val files = engine().filesApi
        // Both spaces must survive upload, listing and download. single() also needs this file to
        // be the only one in this test's root.
        files.uploadFile(files.getAllFiles(FileOrigin.Gcode).files, bytes("G28".toByteArray()), "two  spaces.gcode") {}
        val listed = files.getAllFiles(FileOrigin.Gcode).files.children!!.single() as FileReference.File
        assertEquals("two  spaces.gcode", listed.name)
        assertEquals("G28", files.downloadFile(listed) { it.toByteArray().decodeToString() })
    }

    @Test
    fun `a wrong access code is told apart from a working one`() = runBlocking {
        // runCatching turns the expected failure into a value, and the assertion message prints
        // whatever was actually thrown.
        val failure = runCatching { engine(accessCode = "wrong").probe(throwException = true) }.exceptionOrNull()
        assertTrue("$failure", failure is InvalidApiKeyException)
        // With the right access code, probe returns true.
        assertTrue(engine().probe(throwException = true))
    }

    @Test
    fun `a download of a missing file fails instead of waiting forever`() = runBlocking {
        val missing = FileObject.File(path = "/octoapp_db/plugin")
        // The 30-second timeout turns a hang into TimeoutCancellationException, which then fails
        // the cause check.
        val failure = runCatching { withTimeout(30.seconds) { engine().filesApi.downloadFile(missing) { it.toByteArray() } } }.exceptionOrNull()
        // Walks the whole cause chain, so the FTP exception may be wrapped in any number of
        // layers.
        assertTrue("$failure", generateSequence(failure) { it.cause }.any { it is FileNotFoundOnBambuFtpException })
    }
}
