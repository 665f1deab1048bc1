/*
 * Exercises the file use cases of the shared graph against a MoonrakerStandIn whose files live
 * under its root directory. One test runs a file through upload, listing, rename, download, share
 * and delete, checking both the server's disk and the use case results. Another watches
 * loadFileReferencesUseCase and expects a reloaded tree after an upload. A third expects an upload
 * of an unprintable type to be refused before anything is written. addPrinter must run first in
 * each test, since every use case is addressed to printer "p".
 */
package de.norlevo.octoapp.base.usecase

import android.content.Intent
import android.net.Uri
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.di.modules.FileModule
import de.norlevo.octoapp.base.utils.FlowState
import de.norlevo.octoapp.engine.models.files.FileObject
import de.norlevo.octoapp.engine.models.files.FileOrigin
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class FileUseCasesTest {

    /**
     * Started per test object and closed in tearDown, so every test begins with an empty file
     * store.
     */
    private val standIn = MoonrakerStandIn(apiKey = "key").start()
    private val graph = SharedBaseInjector.get()

    @After
    fun tearDown() = standIn.close()

    /**
     * Saves and activates printer "p" pointing at this test's server.
     */
    private fun addPrinter() = graph.printerConfigRepository.setActive(
        PrinterConfigurationV3(id = "p", webUrl = standIn.url.toUrl(), apiKey = "key", type = BackendType.Moonraker), "test"
    )

    /**
     * createTempFile only locates the temp directory. The file is written beside it under the
     * exact name given, e.g. cube.gcode, and the probe file is deleted.
     */
    private fun localFile(name: String, text: String) = File.createTempFile("upload", null).let {
        File(it.parentFile, name).apply { writeText(text); it.delete() }
    }

    @Test
    fun `a file is uploaded, listed, renamed, downloaded, shared and deleted on the printer`() = runBlocking(Dispatchers.Default) {
        addPrinter()
        // Files uploaded to the printer's root folder land in this gcodes directory on disk.
        val gcodes = File(standIn.root, "gcodes")
        withTimeout(60_000) {
            // Collects every progress report; the last one must be 1f once the upload finishes.
            val progress = mutableListOf<Float>()
            graph.uploadFileUseCase().execute(
                UploadFileUseCase.Params(
                    localPath = localFile("cube.gcode", "G28\n").path,
                    parent = FileObject.Folder(path = ""),
                    instanceId = "p",
                    progressUpdate = { progress += it },
                )
            )
            assertEquals("G28\n", File(gcodes, "cube.gcode").readText())
            assertEquals(1f, progress.last())

            // Waits past the Loading states for the first result, which must be a Ready holding
            // the file itself.
            val loaded = graph.loadFilesUseCase().execute(LoadFilesUseCase.Params(FileOrigin.Gcode, "p", true, false, "cube.gcode"))
                .first { it !is FlowState.Loading }
            assertEquals("cube.gcode", ((loaded as FlowState.Ready).data as FileObject.File).name)

            val file = FileObject.File(path = "cube.gcode")
            // copy = false with the same source and destination printer renames the file in place.
            graph.moveFileUseCase().execute(
                MoveFileUseCase.Params(file, "box.gcode", FileOrigin.Gcode, copy = false, destinationInstanceId = "p", sourceInstanceId = "p")
            )
            assertFalse(File(gcodes, "cube.gcode").exists())

            val moved = FileObject.File(path = "box.gcode")
            // Downloads to a local path that keeps the file name, checked by endsWith below.
            val download = graph.downloadFileUseCase().execute(DownloadFileUseCase.Params(moved, "p"))
            assertEquals("G28\n", File(download.localFilePath).readText())
            assertTrue(download.localFilePath.endsWith("box.gcode"))

            val context = RuntimeEnvironment.getApplication()
            val files = FileModule()
            // Built by hand from FileModule's providers instead of the shared graph, using the
            // same application context.
            ShareFileUseCase(files.providePublicFileFactory(context, files.providePublicCacheDir(context)))
                .execute(ShareFileUseCase.Params(context = context, file = File(download.localFilePath)))
            // The started activity carries the send intent inside EXTRA_INTENT, and the shared
            // file's URI is that intent's EXTRA_STREAM.
            val send = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The URI's authority is the package name plus .publicfiles, and its last segment
            // keeps the file name.
            assertEquals("${context.packageName}.publicfiles", uri.authority)
            assertEquals("box.gcode", uri.lastPathSegment)

            // Deleting on the printer removes the file from the server's disk.
            graph.deleteFileUseCase().execute(DeleteFileUseCase.Params(moved, "p"))
            assertFalse(File(gcodes, "box.gcode").exists())
        }
    }

    @Test
    fun `an observed file tree loads again when the printer reports changed files`() = runBlocking(Dispatchers.Default) {
        addPrinter()
        withTimeout(60_000) {
            // An unlimited channel, so send never suspends the collecting observer while the test
            // is between receives.
            val trees = Channel<List<String>>(Channel.UNLIMITED)
            val observer = launch {
                // Only Ready trees are forwarded, reduced to the names of the root's children;
                // Loading and other states are dropped.
                graph.loadFileReferencesUseCase().execute(LoadFileReferencesUseCase.Params("p")).collect { tree ->
                    if (tree is FlowState.Ready) trees.send(tree.data.files.children.orEmpty().map { it.name })
                }
            }
            // The first tree is read before the upload, so it must not yet list the file.
            assertFalse("cube.gcode" in trees.receive())
            // The repository's event job for the saved printer holds the connection that reports the change
            graph.printerEngineProvider.passiveCurrentMessageFlow("test", "p").first()
            // Uploads only after the connection is up, so the change report arrives on it.
            graph.uploadFileUseCase().execute(UploadFileUseCase.Params(localFile("cube.gcode", "G28\n").path, FileObject.Folder(path = ""), "p") {})
            // Drains trees until one lists the file; withTimeout fails the test if none ever does.
            while ("cube.gcode" !in trees.receive()) continue
            observer.cancel()
        }
    }

    @Test
    fun `a file of a type the printer can't print is refused before uploading`() = runBlocking(Dispatchers.Default) {
        addPrinter()
        // runCatching turns the expected failure into a value, leaving null if the upload wrongly
        // succeeds.
        val error = runCatching {
            graph.uploadFileUseCase().execute(
                UploadFileUseCase.Params(localFile("notes.txt", "hi").path, FileObject.Folder(path = ""), "p") {}
            )
        }.exceptionOrNull()
        assertTrue(error is UploadFileUseCase.InvalidFileException)
        // Nothing may reach the server's disk, showing the refusal happened before uploading.
        assertFalse(File(standIn.root, "gcodes/notes.txt").exists())
    }
}
