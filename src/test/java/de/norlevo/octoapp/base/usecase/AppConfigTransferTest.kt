/*
 * Round-trips the app configuration through a config transfer. It sets preferences and saves a
 * printer, exports the configuration, and uploads it to FirebaseStorageStandIn. It then wipes the
 * values, downloads with the id and key taken from the returned link, and imports. The restored
 * theme, layer notifications and printer URL must match what was set, and the downloaded bytes
 * must differ from the stored object.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.data.models.AppTheme
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.firebase.FirebaseStorageStandIn

@RunWith(RobolectricTestRunner::class)
class AppConfigTransferTest {

    /**
     * The system property points the transfer use cases at this server. It is set while the test
     * object is built, before any use case runs, and cleared in tearDown.
     */
    private val storage = FirebaseStorageStandIn().start().also { System.setProperty("octoapp.configTransferUrl", it.url) }

    @After
    fun tearDown() {
        System.clearProperty("octoapp.configTransferUrl")
        storage.close()
    }

    @Test
    fun `settings and printers sent through a transfer link come back on import`() = runBlocking {
        val graph = SharedBaseInjector.get()
        graph.preferences.appTheme = AppTheme.DARK
        graph.preferences.notifyForLayers = listOf(3, 7)
        graph.printerConfigRepository.setActive(PrinterConfigurationV3(id = "p", webUrl = Url("http://printer.local"), apiKey = "k", type = BackendType.Moonraker), "test")

        // Upload returns a link whose query parameters carry the id and key needed to download
        // again.
        val link = Url(graph.uploadAppConfigTransferUseCase().execute(graph.exportAppConfigUseCase().execute()))
        // single() fails unless the upload stored exactly one object.
        val stored = storage.objects.values.single()

        // Overwrites every value checked below, so only the import can bring the originals back.
        graph.preferences.appTheme = AppTheme.LIGHT
        graph.preferences.notifyForLayers = emptyList()
        graph.printerConfigRepository.remove("p")

        val id = requireNotNull(link.parameters["id"])
        val key = requireNotNull(link.parameters["key"])
        val bytes = graph.downloadAppConfigTransferUseCase().execute(DownloadAppConfigTransferUseCase.Params(id = id, key = key))
        graph.importAppConfigUseCase().execute(bytes)

        // The downloaded bytes come back from the download use case, while stored is the raw
        // object on the server; the two must differ.
        assertNotEquals("The stored object is encrypted", bytes.toList(), stored.toList())
        assertEquals(AppTheme.DARK, graph.preferences.appTheme)
        assertEquals(listOf(3, 7), graph.preferences.notifyForLayers)
        // removeSuffix lets a trailing slash added by Url's string form still match.
        assertEquals("http://printer.local", graph.printerConfigRepository["p"]?.webUrl?.toString()?.removeSuffix("/"))
    }
}
