package de.norlevo.baseui.compose.screens.signin

import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.viewmodels.SignInViewModelCore.State
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.act
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.bambu.BambuStandIn
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn
import de.norlevo.octoapp.engine.bambu.Constants as BambuConstants
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = AppDriver()
    private val host get() = app.host
    /**
     * Read through the injector on every access instead of captured once, so it always reflects
     * the graph in use at call time.
     */
    private val repository get() = SharedBaseInjector.get().printerConfigRepository

    private fun waitFor(check: () -> Boolean) = app.waitFor("condition", check = check)

    private fun node(tag: String) = app.node(tag)

    private fun startSignIn(): SignInViewModel {
        app.start()
        assertEquals(R.id.signInFragment, host.navController.currentDestination?.id)
        // Returns the view model scoped to the SignInFragment now shown. The assertion above
        // already checks that the start landed there.
        return ViewModelProvider(app.fragment as SignInFragment)[SignInViewModel::class.java]
    }

    private fun waitForSaved(): PrinterConfigurationV3 {
        // Polls until a printer is active, then reads the active printer once more and returns it.
        waitFor { repository.getActiveInstanceSnapshot() != null }
        return repository.getActiveInstanceSnapshot()!!
    }

    /** What the URL sheet hands on for a typed URL: saved, then the controls follow. */
    private fun signIn(url: String, type: BackendType, key: String? = null) {
        // Skips typing the URL and moves the view model straight to probing, with no extra headers
        // and the optional key.
        startSignIn().moveToState(State.Probe(url, type, emptyMap(), key))
        val saved = waitForSaved()
        assertEquals(type, saved.type)
        assertEquals(url.trimEnd('/'), saved.webUrl.toString().trimEnd('/'))
        waitFor { host.navController.currentDestination?.id == R.id.controlsFragment }
    }

    /** The colour of the printer's label over the controls, left of its text. */
    private fun labelColour(label: String): Int {
        // The !! fails if the label is not on screen. The pixel is sampled at x = 2, on the row
        // through the vertical centre of the label's text.
        val y = app.nodeWithText(label)!!.boundsInWindow.center.y.toInt()
        return app.screen().getPixel(2, y)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun `with no printer saved the start shows the sign-in, a typed Moonraker URL is probed and saved with what the printer offers`() = MoonrakerStandIn().start().use {
        startSignIn()
        app.signIn(BackendType.Moonraker, it.url)
        val id = waitForSaved().id
        // Waits for all three capability fields on the new printer, not only for the printer to be
        // saved.
        app.waitFor("capabilities saved") { repository[id]?.run { settings != null && systemInfo != null && macros != null } == true }
        app.await("send-gcode-macro:SET_BED_TEMP")
        app.click("move-home-all")
        // The control counts as enabled once its semantics no longer carry the Disabled property.
        app.waitFor("move to enabled") { SemanticsProperties.Disabled !in app.await("move-to").config }
        app.waitFor("Z tilt") { app.hasText(getString("move_controls___z_tilt_adjust")) }
        app.clickDescription(getString("bottom_bar___temperature_presets"))
        app.await("menu-item:temperature_preset___PLA")
        // use returns its block's value, and that value is the test's expression body. Ending in
        // Unit gives the test method the Unit return type that JUnit requires.
        Unit
    }

    @Test
    fun `a Centauri printer is saved as found, its label on the app's blue`() = CentauriStandIn().start().use {
        signIn(it.url, BackendType.Centauri)
        // The sampled pixel must be mostly blue, with blue above red by more than 100 out of 255.
        app.waitFor("blue label") { app.hasText("127.0.0.1") && labelColour("127.0.0.1").let { c -> Color.blue(c) > Color.red(c) + 100 } }
    }

    @Test
    fun `a Centauri 2 printer is saved with its serial number and access code`() = Centauri2StandIn(mqttPort = 0, httpPort = 0, udpPort = 0).start().use {
        // The key is the serial number and the access code joined by a slash.
        signIn(it.url, BackendType.Centauri2, "${it.serialNumber}/${it.accessCode}")
    }

    @Test
    fun `an OctoPrint URL typed by hand gets its key through the app-key request, its label on the printer's colour`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        try {
            startSignIn()
            app.signIn(BackendType.OctoPrint, url)
            app.grantAccess(standIn, url)
            val saved = waitForSaved()
            assertEquals(BackendType.OctoPrint, saved.type)
            // The saved key must be a new one from the app-key request, not the server's own api
            // key.
            assertTrue(saved.apiKey.isNotBlank() && saved.apiKey != standIn.apiKey)
            app.waitFor("green label") {
                // Green must exceed both red and blue by more than 30.
                app.hasText("Stand-in printer") && labelColour("Stand-in printer").let { Color.green(it) > Color.red(it) + 30 && Color.green(it) > Color.blue(it) + 30 }
            }
            // With the printer's capabilities saved, a temperature takes an offset and the timelapse a post roll
            app.click("temperature:tool0")
            assertEquals(2, app.enterValueInputs().size)
            // The value sheet is cancelled so the printer menu can open next.
            app.cancelEnterValue()
            app.showPrinterMenu()
            app.await("menu-item:timelapse_post_roll")
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun `a saved printer that refuses its key offers to sign in to it again, which keeps its id, and offline it offers nothing`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        try {
            // Starts directly on the controls, with a printer whose key "refused" the server
            // rejects.
            app.startControls(AppDriver.printer("refusing", url, BackendType.OctoPrint, "refused"))
            // Only a dialog that is both an AlertDialog and still showing counts; anything else
            // gives null.
            fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            waitFor { dialog() != null }
            assertEquals(getString("error___invalid_api_key"), dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { host.navController.currentDestination?.id == R.id.signInFragment }
            app.grantAccess(standIn, url)
            // The same id "refusing" now holds a new key, so signing in again updated the existing
            // printer.
            waitFor { repository["refusing"]!!.apiKey != "refused" }
            val waiting = getString("controls___waiting_for_status")
            // The controls must show a status past the waiting text, which shows the new key is
            // accepted.
            waitFor { host.navController.currentDestination?.id == R.id.controlsFragment && app.node("controls-status") != null && !app.hasText(waiting) }

            standIn.stop()
            waitFor { app.hasText(getString("main___banner_connection_lost_reconnecting")) }
            // Gives the app 50 idle passes after the connection is lost, then checks that no
            // dialog appeared.
            repeat(50) { app.idle() }
            assertEquals(null, dialog())
        } finally {
            // This runs on success too, after the stop above, so stop is called twice in that
            // case.
            standIn.stop()
        }
    }

    @Test
    fun `Bambu takes the access code typed after the probe`() = BambuStandIn().start().use { bambu ->
        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
        startSignIn()
        // For Bambu the key is the access code, then the serial, the reverse of the Centauri 2
        // order.
        app.signIn(BackendType.Bambu, bambu.mqttUrl, "${bambu.accessCode}/${bambu.serial}")
        assertEquals(BackendType.Bambu, waitForSaved().type)
        SharedConstants.bambuTlsCert = emptyList()
    }

    @Test
    fun `discovery lists the printer that answers it`() = CentauriStandIn(discoveryPort = 3000).start().use {
        // Points discovery at the local address; the finally block clears it.
        System.setProperty("octoapp.discoveryAddress", "127.0.0.1")
        try {
            val viewModel = startSignIn()
            waitFor { (viewModel.state.value as? State.Discover)?.services?.any { it.type == BackendType.Centauri && it.webUrl == "http://127.0.0.1" } == true }
        } finally {
            System.clearProperty("octoapp.discoveryAddress")
        }
    }

    @Test
    fun `discovery lists the OctoPrint and Bambu Lab printers that answer it, a tap requests OctoPrint's key and Bambu's takes the access code`() {
        // Both servers start on fixed ports, 80 and the app's Bambu MQTT port constant, not on
        // free ports.
        val octoPrint = OctoPrintStandIn(port = 80).apply { start() }
        val bambu = BambuStandIn(mqttPort = BambuConstants.BambuMqttPort).start()
        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
        System.setProperty("octoapp.discoveryAddress", "127.0.0.1")
        fun tap(label: String) {
            app.waitFor(label) { app.hasText(label) }
            // The list item's click target lies behind its texts
            val text = app.nodeWithText(label)!!.boundsInWindow.center
            // Takes the first clickable node whose bounds contain the centre of the text, and runs
            // its click action directly.
            app.nodes().first { SemanticsActions.OnClick in it.config && it.boundsInWindow.contains(text) }.act(SemanticsActions.OnClick) { it() }
            app.idle()
        }
        try {
            startSignIn()
            tap("OctoPrint via UPnP")
            // Tapping the OctoPrint entry must leave an app-key request pending on the server.
            waitFor { octoPrint.pendingAppKeyRequests.isNotEmpty() }

            // The app opened again
            app.close()
            startSignIn()
            tap(bambu.name)
            // The tap on the Bambu entry led to the key field; the access code and serial go into
            // it, joined by a slash.
            app.type("sign-in-api-key-input", "${bambu.accessCode}/${bambu.serial}")
            app.click("sign-in-api-key-continue")
            waitFor { host.navController.currentDestination?.id == R.id.controlsFragment }
        } finally {
            System.clearProperty("octoapp.discoveryAddress")
            // Cleanup happens in finally, so the property and the certificate are reset even when
            // a step fails.
            SharedConstants.bambuTlsCert = emptyList()
            bambu.close()
            octoPrint.stop()
        }
    }

    @Test
    fun `an empty URL and an unreachable URL each show their error`() {
        startSignIn()
        app.signIn(BackendType.Moonraker, "", submit = false)
        val invalid = getString("sign_in___discovery___error_invalid_url")
        waitFor { app.hasText(invalid) }

        // Opens and at once closes a socket on a free port, so nothing listens there and the
        // request to it fails.
        val port = ServerSocket(0).use { it.localPort }
        app.type("sign-in-manual-input", "http://127.0.0.1:$port")
        app.click("sign-in-continue-button")
        waitFor { node("sign-in-error") != null }
    }
}
