/*
 * Drives the remote-access configuration screen end to end under Robolectric. Each test saves a
 * printer pointing at a local OctoPrintStandIn, opens the screen through its deep link, then works
 * through one tab against local servers whose URLs reach the app through system properties.
 * browse() handles each hand-off to a browser: it takes the ACTION_VIEW intent the app started,
 * requests that page without following redirects, and gives the Location header back to the app as
 * a new intent. Assertions read the saved printer through config, which looks it up by id on every
 * read, so each poll sees the latest saved value.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.SetAlternativeWebUrlUseCase
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.http.framework.withBasicAuth
import de.norlevo.octoapp.sharedcommon.http.framework.withoutBasicAuth
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.obico.ObicoStandIn
import stubs.octoeverywhere.OctoEverywhereStandIn
import stubs.octoprint.OctoPrintStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteAccessTest {

    /**
     * The printer id used for the saved configuration, the capability update and every read
     * through config.
     */
    private val id = "remote"
    private val octoPrint = OctoPrintStandIn()
    private val printerUrl = octoPrint.start()
    private val octoEverywhere = OctoEverywhereStandIn().start()
    /**
     * ObicoStandIn receives printerUrl, and field initialisers run top to bottom, so this line
     * must stay below the line that starts octoPrint.
     */
    private val obico = ObicoStandIn(printerUrl).start()
    private val app = AppDriver()
    /**
     * This is a getter, not a stored value, so every read fetches the current configuration. The
     * !! throws until a printer with this id is saved, so config is usable only after
     * openRemoteAccess.
     */
    private val config get() = app.graph.printerConfigRepository[id]!!

    init {
        // These properties are set while the test instance is built, so they are in place before
        // any test body uses the app.
        System.setProperty("octoapp.octoEverywhereUrl", octoEverywhere.url)
        System.setProperty("octoapp.obicoUrl", obico.url)
    }

    @After
    fun tearDown() {
        app.close()
        octoPrint.stop()
        octoEverywhere.close()
        obico.close()
        // The properties are cleared so they do not carry over into later tests in the same JVM.
        System.clearProperty("octoapp.octoEverywhereUrl")
        System.clearProperty("octoapp.obicoUrl")
    }

    /** Signed in to the OctoPrint stand-in, the remote access link handed to the app on its controls: the screen shows its four tabs. */
    private fun openRemoteAccess() {
        // Saves the local OctoPrint server as the active printer under this id, with the server's
        // own api key.
        app.graph.printerConfigRepository.setActive(AppDriver.printer(id, printerUrl, BackendType.OctoPrint, octoPrint.apiKey), "test")
        // Fetches the printer's capabilities synchronously, before the controls start.
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
        app.startControls(config)
        // The screen is reached as an external ACTION_VIEW intent carrying the deep-link URI the
        // app itself defines.
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getConfigureRemoteAccessUri().toString())))
        // Each tab's title resource is built from its key; for example, "ngrok" gives
        // configure_remote_acces___ngrok___title. The helper returns only when all four titles are
        // on screen.
        listOf("octoeverywhere", "spaghetti_detective", "ngrok", "manual").forEach { tab ->
            app.waitFor("tab $tab") { app.hasText(getString("configure_remote_acces___${tab}___title")) }
        }
    }

    /** The browser: loads the page the app opened and hands the app the link it is sent back with; the page's URL. */
    private fun browse(): String {
        // Peeks instead of taking, so the intent stays queued for the next line to consume.
        app.waitFor("browser") { shadowOf(app.activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val page = shadowOf(app.activity).nextStartedActivity.data.toString()
        val connection = URL(page).openConnection() as HttpURLConnection
        // Redirects are not followed, so the response's own Location header can be read; it
        // carries the link back into the app.
        connection.instanceFollowRedirects = false
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))))
        return page
    }

    /**
     * The connected message, with the given URL filled in.
     */
    private fun connectedText(url: String) = getString("configure_remote_acces___connected", url)

    @Test
    fun `OctoEverywhere connect links the printer in the portal and keeps its URL and app token`() {
        openRemoteAccess()
        app.click("remote-access-octoeverywhere")
        assertTrue(browse().startsWith("${octoEverywhere.url}/appportal/v1/"))

        // single() throws unless exactly one link was created. Its key is the app token, and its
        // value holds the URL and credentials.
        val (token, link) = octoEverywhere.links.entries.single()
        app.waitFor("app token kept") { config.octoEverywhereConnection?.apiToken == token }
        // The saved alternative URL must be the link's URL with the link's user and password added
        // as basic auth.
        assertEquals(link.url.toUrl().withBasicAuth(link.user, link.password), config.alternativeWebUrl)
        app.waitFor("connected shown") { app.hasText(connectedText(link.url)) }
    }

    @Test
    fun `Obico connect opens the tunnel page after the leaving-app dialog, then shows the tunnel's data usage`() {
        openRemoteAccess()
        app.clickText(getString("configure_remote_acces___spaghetti_detective___title"))
        app.click("remote-access-obico")
        // The latest dialog is looked up again on each poll. The safe cast makes a missing dialog,
        // or one that is not an AlertDialog, count as false.
        app.waitFor("leaving-app dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(browse().startsWith("${obico.url}/tunnels/new/"))

        val tunnel = obico.tunnels.values.single()
        // usage is a function, not a value, so each poll rebuilds the text from the tunnel's
        // current byte count. The limit shown is 1 shl 30, which is 1,073,741,824 bytes, formatted
        // as a size.
        fun usage() = getString("configure_remote_acces___spaghetti_detective___data_usage", tunnel.bytes.get().formatAsFileSize(), (1L shl 30).formatAsFileSize())
        app.waitFor("tunnel saved") { config.alternativeWebUrlPlugin == "obico" }
        app.waitFor("data usage shown") { app.hasText(usage()) }

        // Traffic through the tunnel, then reload
        val endpoint = config.alternativeWebUrl!!
        // The credentials are removed from the URL and sent as a Basic Authorization header
        // instead. The path is appended with no separator, so this relies on the stripped URL
        // ending in a slash.
        val connection = URL("${endpoint.withoutBasicAuth()}api/version").openConnection()
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("${endpoint.user}:${endpoint.password}".toByteArray()))
        assertTrue(connection.getInputStream().readBytes().decodeToString().contains("OctoPrint"))
        // The request counted toward the tunnel's bytes, so after the reload the screen must show
        // the new figure that usage() computes.
        assertTrue(tunnel.bytes.get() > 0)
        app.click("remote-access-obico-reload")
        app.waitFor("new data usage shown") { app.hasText(usage()) }
    }

    @Test
    fun `ngrok tunnel pushed by the printer becomes the alternative URL`() {
        openRemoteAccess()
        app.clickText(getString("configure_remote_acces___ngrok___title"))
        app.waitFor("auto connect") { app.hasText(getString("configure_remote_acces___ngrok___auto_connect")) }
        // Setting a tunnel host on the OctoPrint server is the only input here; no app screen is
        // used to pass the URL.
        octoPrint.ngrokTunnel = "stand-in.ngrok.app"
        app.waitFor("tunnel saved") { config.alternativeWebUrl?.host == "stand-in.ngrok.app" }
        assertEquals("ngrok", config.alternativeWebUrlPlugin)
        app.waitFor("tunnel shown") { app.hasText(connectedText(config.alternativeWebUrl.toString())) }
    }

    @Test
    fun `manual URL is saved when HTTP(S), refused with the use case's error otherwise`() {
        openRemoteAccess()
        app.clickText(getString("configure_remote_acces___manual___title"))
        app.type("remote-access-manual-url", "https://printer.example.com:8443")
        app.click("remote-access-manual-save")
        val saved = "https://printer.example.com:8443".toUrl()
        app.waitFor("URL saved") { config.alternativeWebUrl == saved }

        app.type("remote-access-manual-url", "ftp://printer")
        app.click("remote-access-manual-save")
        // The expected message comes from running the use case directly with the same input, so
        // its wording is not hard-coded. The !! calls fail the test if the use case does not
        // throw.
        val error = runCatching { runBlocking { app.graph.setAlternativeWebUrlUseCase().execute(SetAlternativeWebUrlUseCase.Params(id, "ftp://printer")) } }.exceptionOrNull()!!.message!!
        app.waitFor("error shown") { app.hasText(error) }
        // The refused input must leave the earlier URL in place.
        assertEquals(saved, config.alternativeWebUrl)
    }
}
