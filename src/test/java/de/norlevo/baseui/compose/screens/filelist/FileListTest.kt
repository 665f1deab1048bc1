/*
 * Robolectric tests drive the whole app through AppDriver against local printer servers and check
 * the file manager end to end. Covered are listing, details, printing, copy, cut, paste, delete,
 * new folders, upload, share, search, switching printer and filament display. Most tests write
 * gcode into a server's folder, start the controls, open the file manager through its VIEW link
 * and wait for tagged nodes. Helpers pair each tap with the driver's wait and idle, so a step
 * settles before the next one runs. Assertions check both the printer's files on disk and the
 * nodes on screen. tearDown closes the app and the server and clears process-wide caches that
 * would otherwise carry one test's folders into the next.
 */
package de.norlevo.baseui.compose.screens.filelist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.data.models.AppSettings
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.GenericDownloadUseCase
import de.norlevo.octoapp.base.usecase.LoadFilesUseCase
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.ext.format
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.TestStore
import de.norlevo.testing.AppDriver.Companion.act
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class FileListTest {

    /**
     * Started during construction, so every test has this server running, including tests that use
     * another one, and tearDown closes it.
     */
    private val standIn = MoonrakerStandIn().start()
    /**
     * The app lists files from here; tests write files into it and check it after each change.
     */
    private val gcodes = File(standIn.root, "gcodes")
    private val app = AppDriver()
    private val id = "moonraker"
    /**
     * A blank 32x32 RGB PNG built in memory. It is embedded into cube.gcode and later compared
     * byte for byte with what the app returns.
     */
    private val thumbnail = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * A fixed modification time, so the expected date text is known in advance.
     */
    private val modified = Instant.parse("2024-03-05T14:30:00Z")

    @After
    fun tearDown() {
        app.close()
        standIn.close()
        forgetFileProviderRoots()
    }

    // FileProvider keeps the folders of the first app it served for the whole process, while each test's app has its own
    private fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    // The images the app decoded stay in memory for the whole process, while each test's app (and each new start) begins without them
    private fun forgetImagesInMemory() = (Class.forName("de.norlevo.baseui.compose.framework.components.OctoPicassoImageKt").getDeclaredField("Cache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** parts/cube.gcode with an embedded thumbnail and cone.gcode at the root, the file manager opened by its link at the root. */
    private fun openFiles() {
        // The folder must exist before parts/cube.gcode can be written.
        File(gcodes, "parts").mkdirs()
        File(gcodes, "parts/cube.gcode").apply {
            writeText(gcode(thumbnail))
            // Set after writing, because writing the file updates its modification time.
            setLastModified(modified.toEpochMilliseconds())
        }
        File(gcodes, "cone.gcode").writeText("G28\n")
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        // Opens the file manager with the same VIEW intent a link would send, built from
        // UriLibrary's file manager URI.
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getFileManagerUri(id).toString())))
        // The parts folder's tag shows that the root listing has loaded.
        app.await("file:parts")
    }

    /**
     * act runs the node's long-click action, and idle lets the menu it opens appear.
     */
    private fun longClick(tag: String) = app.await(tag).act(SemanticsActions.OnLongClick) { it() }.also { app.idle() }

    /** Back to the root folder, once it is the paste target. */
    private fun back() {
        // Goes up from the parts folder, so the root listing shows again.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.await("file:parts")
        app.idle()
    }

    // The last node showing the text: dialogs and sheets stand above the screen
    private fun clickLast(text: String, description: Boolean = false) {
        // In description mode, a substring of a content description is enough, as for an icon
        // button. In text mode, one text entry must match exactly.
        fun matches(node: androidx.compose.ui.semantics.SemanticsNode) = if (description) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        } else {
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }
        app.waitFor(text) { app.nodes().any(::matches) }
        val node = app.nodes().last(::matches)
        // Climbs from the matched node to the nearest ancestor with a click action, because the
        // text often sits inside the clickable container; first throws if none has one.
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        app.idle()
    }

    /** Answers the document picker with [file]. */
    private fun pick(file: File) {
        val shadow = shadowOf(app.activity)
        // The app launches the picker for a result, so the test waits until such a request is
        // queued.
        app.waitFor("document picker") { shadow.peekNextStartedActivityForResult() != null }
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        // Returns RESULT_OK with the file's plain path as the URI data, which has no scheme.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(file.path)))
        app.idle()
    }

    @Test
    fun `the file link lists the folders, a file shows its size, date, thumbnail and details, its print starts the printer's job and its thumbnail is kept for the next start`() {
        // Starts with no decoded images in memory, so the thumbnail shown here has to be loaded
        // from the printer.
        forgetImagesInMemory()
        openFiles()
        app.click("file:parts")
        val cube = File(gcodes, "parts/cube.gcode")
        // The expected row text is the x_y string filled with the formatted date and the file
        // size.
        app.waitFor("size and date") { app.hasText(getString("x_y", modified.format(), cube.length().formatAsFileSize())) }

        app.click("file:parts/cube.gcode")
        app.await("file-details")
        app.waitFor("details") { app.hasText(getString("file_manager___file_details___print_time")) && app.hasText("parts/cube.gcode") }
        // Loads the file's entry through the use case, skipping states until the first Ready, to
        // get its thumbnail path.
        val file = runBlocking {
            app.graph.loadFilesUseCase().execute(LoadFilesUseCase.Params(FileOrigin.Gcode, id, false, false, "parts/cube.gcode")).first { it is FlowState.Ready }
        }.let { (it as FlowState.Ready).data as FileObject.File }

        // Waits until the HTTP disk cache under the platform cache directory holds an entry, so
        // the thumbnail is stored before the restart.
        app.waitFor("thumbnail on disk") { File(SharedCommonInjector.get().platform.cacheDirectory, "http-cache").list()?.isNotEmpty() == true }
        app.click("file-list:start-print")
        // Polls the server's job history for the JSON fragment of an in-progress job for this
        // file.
        app.waitFor("job") { history().contains("\"filename\":\"parts/cube.gcode\",\"status\":\"in_progress\"") }

        // The thumbnail the screens loaded comes from the disk cache on the next start, the printer's copy gone
        app.close()
        // Clears the memory cache, the printer's thumbnail folder and the embedded thumbnail, so
        // the disk cache is the only source left.
        forgetImagesInMemory()
        File(gcodes, "parts/.thumbs").deleteRecursively()
        cube.writeText("G28\n")
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        // mediumThumbnail!! fails if the listing gave the file no thumbnail.
        val shown = runBlocking { app.graph.genericDownloadUseCase().execute(GenericDownloadUseCase.Params.FromPrinter(file.mediumThumbnail!!.path, true, id)) }
        assertArrayEquals(thumbnail, shown)
    }

    @Test
    fun `copy, paste, cut, delete and a new folder change the printer's files and the list`() {
        openFiles()
        app.click("file:parts")
        longClick("file:parts/cube.gcode")
        app.click("menu-item:copy")
        // Back at the root, the copied file can be pasted there.
        back()
        // Paste is found by its content description, and the last match is taken in case a sheet
        // is open.
        clickLast(getString("file_manager___file_list___paste_here"), description = true)
        app.await("file:cube.gcode")
        // Copy keeps the source, so both files exist.
        assertTrue(File(gcodes, "cube.gcode").isFile && File(gcodes, "parts/cube.gcode").isFile)

        longClick("file:cone.gcode")
        app.click("menu-item:cut")
        app.click("file:parts")
        // Cone leaves the list only once the parts listing replaces the root, which makes parts
        // the paste target.
        app.waitFor("parts as paste target") { app.node("file:cone.gcode") == null }
        app.idle()
        clickLast(getString("file_manager___file_list___paste_here"), description = true)
        app.await("file:parts/cone.gcode")
        // Cut removes the source after pasting.
        assertFalse(File(gcodes, "cone.gcode").exists())
        back()

        longClick("file:cube.gcode")
        app.click("menu-item:delete")
        // Delete is confirmed in a dialog; clickLast picks the dialog's button over the menu entry
        // with the same text.
        clickLast(getString("file_manager___file_menu___delete"))
        app.waitFor("deleted") { app.node("file:cube.gcode") == null }
        assertFalse(File(gcodes, "cube.gcode").exists())

        app.click("file-list:add")
        app.click("menu-item:new-folder")
        app.type("menu-input", "new")
        clickLast(getString("menu___set_value"))
        app.await("file:new")
        assertTrue(File(gcodes, "new").isDirectory)
    }

    @Test
    fun `files are uploaded through the document picker, shared after download and found by search, and a text file is refused`() {
        openFiles()
        // A temp file is deleted and recreated as a directory, giving a fresh folder for the
        // upload source files.
        val local = File.createTempFile("upload", "").also { it.delete(); it.mkdirs() }
        app.click("file-list:add")
        app.click("menu-item:upload")
        pick(File(local, "box.gcode").apply { writeText("G28\n") })
        app.await("file:box.gcode")
        assertEquals("G28\n", File(gcodes, "box.gcode").readText())

        app.click("file-list:add")
        app.click("menu-item:upload")
        pick(File(local, "notes.txt").apply { writeText("hello") })
        // The refusal message names the accepted extensions, so the text file never reaches the
        // printer.
        app.waitFor("refusal") { app.hasText(getString("file_manager___upload___error_invalid_file_type", "g, gco, gcode, ufp, bgcode")) }
        assertFalse(File(gcodes, "notes.txt").exists())

        // Cleared again right before sharing, so the provider builds its roots from this app's
        // directories.
        forgetFileProviderRoots()
        longClick("file:box.gcode")
        app.click("menu-item:share")
        var chooser: Intent? = null
        app.waitFor("share sheet") {
            // Drains the started activities until a chooser appears; any other started activity is
            // discarded.
            chooser = generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser carries the SEND intent in EXTRA_INTENT, and the shared file's URI sits in
        // that intent's EXTRA_STREAM.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("G28\n", app.activity.contentResolver.openInputStream(shared)!!.reader().readText())

        app.click("file-list:search")
        app.type("file-search:input", "cub")
        app.await("file:parts/cube.gcode")
        // The search for "cub" must leave only the matching file in the list.
        app.waitFor("only the match") { app.node("file:box.gcode") == null && app.node("file:cone.gcode") == null }
    }

    @Test
    fun `switching printer takes a purchase, then a file pasted on the Centauri prints there with its timelapse`() {
        // Port 0 lets the system pick free ports for this server.
        val centauri = CentauriStandIn(port = 0, discoveryPort = 0).start()
        try {
            // The name override is the title text the switch is later detected by.
            val config = AppDriver.printer("centauri", centauri.url, BackendType.Centauri).copy(appSettings = AppSettings(printerNameOverride = "Centauri"))
            app.graph.printerConfigRepository.setActive(config, "test")
            openFiles()
            app.await("file-list:add")
            // Before the purchase, no switch button is shown.
            assertNull(app.node("file-list:switch-printer"))

            // The purchase stays in TestStore until reset in finally, so later tests start without
            // it.
            TestStore.buyPremium()
            app.click("file:parts")
            longClick("file:parts/cube.gcode")
            app.click("menu-item:copy")
            back()
            app.click("file-list:switch-printer")
            app.click("menu-item:instance:centauri")
            // The list's title carrying the override name shows that the file list now belongs to
            // the Centauri printer.
            app.waitFor("Centauri's files") {
                app.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "file-list:title" && it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Centauri" } == true }
            }
            app.idle()
            // Pastes the file copied from the first printer into the Centauri printer's root.
            clickLast(getString("file_manager___file_list___paste_here"), description = true)
            app.waitFor("pasted") { File(centauri.root, "cube.gcode").isFile }
            assertEquals(File(gcodes, "parts/cube.gcode").readText(), File(centauri.root, "cube.gcode").readText())

            // This printer's file tags carry a leading slash.
            app.click("file:/cube.gcode")
            app.click("file-list:start-print")
            app.click("start-print-setting:timelapse")
            app.click("start-print-settings:start")
            // The job options the server received must turn the timelapse switch on.
            app.waitFor("job with timelapse") { centauri.jobOptions["Tlp_Switch"]?.toString() == "1" }
        } finally {
            TestStore.reset()
            centauri.close()
        }
    }

    @Test
    fun `a Centauri 2 file's filaments show as colour dots in its details and start settings`() {
        val centauri2 = Centauri2StandIn().start()
        try {
            // Header comments give two colours, types and temperatures, split by semicolons and
            // commas; mono.gcode has none.
            File(centauri2.root, "duo.gcode").writeText("; filament_colour = #FF0000;#00FF00\n; filament_type = PLA;PETG\n; nozzle_temperature = 210,240\nG28\n")
            File(centauri2.root, "mono.gcode").writeText("G28\n")
            // The API key joins the server's serial number and access code with a slash.
            app.startControls(AppDriver.printer("centauri2", centauri2.url, BackendType.Centauri2, apiKey = "${centauri2.serialNumber}/${centauri2.accessCode}"))
            app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getFileManagerUri("centauri2").toString())))
            app.await("file:mono.gcode")
            app.click("file:duo.gcode")
            // The text beside each dot stands alone, without its tag
            fun noTags() = app.nodes().none { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { "<circle" in it.text } == true }
            // Each type is paired with the temperature in the same position: PLA with 210 and PETG
            // with 240.
            app.waitFor("filaments") { app.hasText("PLA 210°C") && app.hasText("PETG 240°C") }
            assertTrue(noTags())

            app.click("file-list:start-print")
            // The numbered slot label the start settings show next to each filament type.
            fun slot(number: Int) = getString("start_print_settings___filament_slot", number)
            app.waitFor("filament slots") { app.hasText("PLA") && app.hasText("${slot(1)} - PLA") && app.hasText("PETG") && app.hasText("${slot(2)} - PETG") }
            assertTrue(noTags())
        } finally {
            centauri2.close()
        }
    }

    @Test
    fun `the file link lists OctoPrint's root and its folder`() {
        val octoPrint = OctoPrintStandIn()
        val url = octoPrint.start()
        try {
            File(octoPrint.folder, "parts").mkdirs()
            File(octoPrint.folder, "parts/cube.gcode").writeText("G28\n")
            File(octoPrint.folder, "cone.gcode").writeText("G28\n")
            // Signs in against the server and returns the printer config, whose id builds the
            // link.
            val printer = app.signInToOctoPrint(octoPrint, url)
            app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getFileManagerUri(printer.id).toString())))
            app.await("file:cone.gcode")
            app.click("file:parts")
            app.await("file:parts/cube.gcode")
        } finally {
            octoPrint.stop()
        }
    }

    /**
     * The server's job history, read as raw JSON text.
     */
    private fun history() = URL(standIn.url + "server/history/list").readText()

    /**
     * Builds a thumbnail block: a header with the size and byte count, the base64 split into
     * 76-character lines each prefixed with "; ", and an end marker. Then come a few commands and
     * 50 moves, from "G1 X1 Y20 Z1 E1" up to "G1 X50 Y20 Z1 E50".
     */
    private fun gcode(png: ByteArray) = "; thumbnail begin 32x32 ${png.size}\n" +
        Base64.getEncoder().encodeToString(png).chunked(76).joinToString("") { "; $it\n" } +
        "; thumbnail end\nM104 S200\nG28\n" + (1..50).joinToString("\n") { "G1 X$it Y20 Z1 E$it" }
}
