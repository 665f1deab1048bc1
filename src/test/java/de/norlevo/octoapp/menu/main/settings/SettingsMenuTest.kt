package de.norlevo.octoapp.menu.main.settings

import androidx.compose.ui.platform.AbstractComposeView
import androidx.fragment.app.DialogFragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.DownloadAppConfigTransferUseCase
import de.norlevo.octoapp.engine.bambu.utils.ZipUtils
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.all
import io.ktor.http.Url
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.firebase.FirebaseStorageStandIn
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsMenuTest {

    private val app = AppDriver()
    private val closeables = mutableListOf<AutoCloseable>()
    private val preferences get() = app.graph.preferences

    @After
    fun tearDown() {
        app.close()
        closeables.forEach { it.close() }
        System.clearProperty("octoapp.configTransferUrl")
    }

    /** The settings menu, from the main menu of the controls. */
    private fun showSettings() {
        val standIn = MoonrakerStandIn().start().also { closeables += it }
        app.startControls(AppDriver.printer("settings", standIn.url, BackendType.Moonraker))
        app.showMainMenu()
        app.clickText(getString("main_menu___item_show_settings"))
        app.await("menu-item:settings___move_during_print")
    }

    private fun input(item: String, value: String) {
        app.click("menu-item:$item")
        app.type("menu-input", value)
        app.clickText(getString("menu___set_value"))
    }

    @Test
    fun `settings switch moving while printing, take a whole layer offset and start the live notification`() {
        showSettings()
        app.click("menu-item:settings___move_during_print")
        app.waitFor("move during print") { preferences.moveDuringPrint }

        input("firstLayer", "1.5")
        app.waitFor("1.5 refused") { app.hasText(getString("error_please_enter_a_value")) }
        app.type("menu-input", "2")
        app.clickText(getString("menu___set_value"))
        app.waitFor("layer offset 2") { preferences.gcodePreviewSettings.layerOffset == 2 }

        // On at the start: off starts nothing, on again starts the service
        val application = shadowOf(RuntimeEnvironment.getApplication())
        app.click("menu-item:settings___print_notification")
        app.waitFor("live notification off") { !preferences.isLivePrintNotificationsEnabled }
        assertNull(application.peekNextStartedService())
        app.click("menu-item:settings___print_notification")
        app.waitFor("service started") { application.peekNextStartedService() != null }
        assertEquals(SettingsMenuHelper.ActionStartLivePrintNotification, application.nextStartedService.action)
    }

    @Test
    fun `export uploads the settings and shows the import link as a QR code`() {
        val storage = FirebaseStorageStandIn().start().also { closeables += it }
        System.setProperty("octoapp.configTransferUrl", storage.url)
        showSettings()
        app.click("menu-item:settings___export_settings")
        app.waitFor("QR code") { storage.objects.size == 1 && app.node("menu-item:settings___export_settings") == null }
        app.idle()

        val sheet = app.host.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog!!.window!!.decorView
        val bitmap = app.screen(sheet.all().filterIsInstance<AbstractComposeView>().single())
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val link = Url(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)

        assertEquals(storage.objects.keys.single(), link.parameters["id"])
        val imported = runBlocking {
            app.graph.downloadAppConfigTransferUseCase().execute(DownloadAppConfigTransferUseCase.Params(link.parameters["id"]!!, link.parameters["key"]!!))
        }
        val exported = runBlocking { app.graph.exportAppConfigUseCase().execute(Unit) }
        assertEquals(ZipUtils.decompress(exported.bytes).decodeToString(), ZipUtils.decompress(imported).decodeToString())
    }
}
