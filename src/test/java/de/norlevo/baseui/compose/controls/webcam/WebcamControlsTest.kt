/*
 * Drives the webcam control of the printer controls across Moonraker, OctoPrint, Bambu, Centauri
 * and Obico servers. It checks frames, stream opening and closing, premium gating, data-saver
 * pacing, errors and edits made from the printer's menu. Tests read the control's state from the
 * WebcamControlsViewModel in the activity's ViewModelStore under the factory's id, and read what
 * is actually drawn by sampling screen pixels inside the webcam-frame node. setUp reports a Wi-Fi
 * network, which the cellular test overrides. tearDown closes the app and then every registered
 * AutoCloseable, and restores the data-saver interval and the test store.
 */
package de.norlevo.baseui.compose.controls.webcam

import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.compose.menu.DefaultAndroidMenuHost
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore.State
import de.norlevo.testing.AppDriver
import de.norlevo.testing.TestStore
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.bambu.BambuStandIn
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.obico.ObicoStandIn
import stubs.octoprint.OctoPrintStandIn
import de.norlevo.octoapp.engine.bambu.Constants as BambuConstants
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

// A tall window: the webcam follows the move and extrude controls
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class WebcamControlsTest {

    private val app = AppDriver()
    /**
     * A var because signIn replaces it with the id of the instance the sign-in created.
     */
    private var id = "webcam"
    /**
     * Servers and cleanups a test registers, closed by tearDown in the order they were added.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    /**
     * One MJPEG webcam as Moonraker webcam JSON. Tests edit it by replacing text, for example
     * inserting flip_horizontal before the closing brace.
     */
    private val stream = """{"name":"Stream","service":"mjpegstreamer","stream_url":"/webcam/?action=stream","snapshot_url":"/webcam/?action=snapshot"}"""

    @Before
    fun setUp() = network(NetworkCapabilities.TRANSPORT_WIFI)

    @After
    fun tearDown() {
        app.close()
        closeables.forEach { it.close() }
        // 5_000 is put back because the cellular test sets 2_000.
        app.graph.preferences.dataSaverWebcamInterval = 5_000
        TestStore.reset()
    }

    private fun <T : AutoCloseable> T.closing() = also { closeables += it }

    /**
     * Gives the active network the given transport through Robolectric shadows; a second call
     * replaces the capabilities set in setUp.
     */
    private fun network(transport: Int) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * With no webcams the server is left as started. Otherwise the webcams are written as a JSON
     * array under key webcams in the webcams namespace of Moonraker's database, and any answer
     * other than 200 fails the test.
     */
    private fun moonraker(vararg webcams: String) = MoonrakerStandIn(webcam = true).start().closing().also { standIn ->
        if (webcams.isEmpty()) return@also
        val request = HttpRequest.newBuilder(URI("${standIn.url}server/database/post_item")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("""{"namespace":"webcams","key":"webcams","value":[${webcams.joinToString()}]}""")).build()
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
    }

    /** Signs in as a user does, by the URL typed for [type], on to the printer's controls, whose webcam [state] then tells. */
    private fun signIn(type: BackendType, url: String) {
        app.signIn(type, url)
        // Waits for the controls destination to be current with its fragment's view created.
        app.waitFor("controls") { app.host.navController.currentDestination?.id == R.id.controlsFragment && app.fragment?.view != null }
        // The !! requires that the sign-in made an instance active.
        id = app.graph.printerConfigRepository.getActiveInstanceSnapshot()!!.id
    }

    private fun state(): State {
        val factory = WebcamControlsViewModel.Factory(id)
        // ViewModelProvider returns the instance already stored under factory.id, if there is one,
        // before creating a new one.
        return ViewModelProvider(app.activity.viewModelStore, factory)[factory.id, WebcamControlsViewModel::class.java].state.value
    }

    /**
     * The latest frame data, or null whenever the state is not MjpegReady.
     */
    private fun frame() = (state() as? State.MjpegReady)?.frames?.data?.value

    /**
     * The default check accepts any frame, and the wait also needs the frame node on screen.
     */
    private fun awaitFrame(what: String, check: (State.MjpegReady, Bitmap) -> Boolean = { _, _ -> true }) =
        app.waitFor(what) { (state() as? State.MjpegReady)?.let { check(it, it.frames.data.value.bitmap) } == true && app.node("webcam-frame") != null }

    /** The colours shown at a quarter and three quarters across the middle of the webcam's frame. */
    private fun shownHalves(): Pair<Int, Int> {
        val bounds = app.node("webcam-frame")!!.boundsInWindow
        val screen = app.screen()
        val y = bounds.center.y.toInt()
        // Samples a quarter of the width in from each side, on the vertical centre. For example, a
        // frame spanning x 0..320 is sampled at x 80 and x 240.
        return screen.getPixel((bounds.left + bounds.width / 4).toInt(), y) to screen.getPixel((bounds.right - bounds.width / 4).toInt(), y)
    }

    private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60
    private fun Int.isBlue() = Color.blue(this) > 200 && Color.red(this) < 60

    @Test
    fun `the printer's MJPEG webcam shows its frames flipped as set, and leaving the screen closes the stream`() {
        // Adds flip_horizontal: true to the single stream webcam.
        val standIn = moonraker(stream.replace("}", ""","flip_horizontal":true}"""))
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))

        // The received bitmap is red at (8, 18), while the shown left half must be blue, so the
        // flip appears only on screen.
        awaitFrame("frames") { state, bitmap -> state.flipH && Color.red(bitmap.getPixel(8, 18)) > 200 }
        assertEquals(1, standIn.openWebcamStreams.get())
        // Lets the UI settle before the screen is sampled.
        app.idle()
        val (left, right) = shownHalves()
        assertTrue("flipped: blue left, red right", left.isBlue() && right.isRed())

        // Pausing and stopping the activity must close the stream; afterwards the activity is
        // started and resumed again.
        app.controller!!.pause().stop()
        app.waitFor("stream closed") { standIn.openWebcamStreams.get() == 0 }
        app.controller!!.start().resume()
    }

    @Test
    fun `the next webcam plays HLS only with the premium feature, and without it says so`() {
        // The second webcam is an HLS stream.
        val standIn = moonraker(stream, """{"name":"Video","service":"hlsstream","stream_url":"/webcam/live.m3u8"}""")
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))
        awaitFrame("frames")

        app.click("webcam-action")
        app.waitFor("HLS not available") { (state() as? State.FeatureNotAvailable)?.feature == "HLS" && app.hasText("HLS webcams are a premium feature") }
        // The active index still moves to 1, the HLS webcam, although it cannot play.
        assertEquals(1, app.graph.printerConfigRepository[id]!!.appSettings!!.activeWebcamIndex)
        assertNull(app.node("webcam-video"))
        // Switching away from the first webcam closes its MJPEG stream.
        app.waitFor("stream closed") { standIn.openWebcamStreams.get() == 0 }
    }

    @Test
    fun `the data saver on a cellular network shows frames no faster than set, snapshots, and no retry without either`() {
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        app.graph.preferences.dataSaverWebcamInterval = 2_000
        // The three webcams offer a stream and snapshots, snapshots only, and neither.
        val standIn = moonraker(stream, """{"name":"Snapshots","service":"mjpegstreamer","snapshot_url":"/webcam/?action=snapshot"}""", """{"name":"Blind","service":"mjpegstreamer"}""")
        app.startControls(AppDriver.printer(id, standIn.url, BackendType.Moonraker))

        awaitFrame("first frame")
        val times = mutableSetOf<Long>()
        val until = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for 5 s and collects distinct frame timestamps.
        while (System.currentTimeMillis() < until) frame()?.let { times += it.lastFrameReceivedTimestamp }.also { Thread.sleep(50) }
        // Needs at least two frames, with every gap of at least 2_000 ms. For example, frames at
        // 0, 2_000 and 4_000 pass.
        assertTrue("frames at $times", times.size >= 2 && times.sorted().zipWithNext { a, b -> b - a }.all { it >= 2_000 })

        app.click("webcam-action")
        // Counted before the snapshot webcam's first frame is awaited.
        val snapshotsBefore = standIn.webcamSnapshots.get()
        awaitFrame("snapshot") { state, _ -> state.name == "Snapshots" }
        val start = System.currentTimeMillis()
        Thread.sleep(4_000)
        // Allows at most 2 plus one per 2 s elapsed. After about 4_000 ms that is 2 + 2 = 4
        // snapshots.
        assertTrue("polled no faster", standIn.webcamSnapshots.get() - snapshotsBefore <= 2 + (System.currentTimeMillis() - start) / 2_000)

        app.click("webcam-action")
        app.waitFor("error") { app.hasText("This webcam doesn't provide snapshots") }
        // The cast fails unless the state is Error. canRetry must be false, and no "Try again" may
        // be shown.
        assertEquals(false, (state() as State.Error).canRetry)
        assertNull(app.nodeWithText("Try again"))
    }

    @Test
    fun `the Bambu Lab camera shows its frames after one login with the access code`() {
        val standIn = BambuStandIn().start().closing()
        SharedConstants.bambuTlsCert = listOf(standIn.certificatePem)
        BambuConstants.BambuFtpPort = standIn.ftpPortInUse
        // Points the app at this server's certificate, FTP port and camera port before the printer
        // is started.
        BambuConstants.BambuCameraPort = standIn.cameraPortInUse
        app.startControls(PrinterConfigurationV3(id = id, webUrl = standIn.mqttUrl.toUrl(), apiKey = "${standIn.accessCode}/${standIn.serial}", type = BackendType.Bambu))

        awaitFrame("frames") { _, bitmap -> Color.green(bitmap.getPixel(32, 18)) > 150 }
        // Exactly one camera login, however many frames arrived.
        assertEquals(1, standIn.cameraLogins.get())
    }

    @Test
    fun `signed in to a Centauri its webcam shows frames once switched on, then added a Centauri 2 and its webcam shows them`() {
        val centauri = CentauriStandIn().start().closing()
        val centauri2 = Centauri2StandIn(httpPort = 0).start().closing()
        app.start()
        signIn(BackendType.Centauri, centauri.url)
        awaitFrame("Centauri's frames") { _, bitmap -> Color.red(bitmap.getPixel(8, 18)) > 200 && Color.blue(bitmap.getPixel(56, 18)) > 200 }
        // The server's webcam flag must have been turned on by the app.
        assertTrue("switched on by SetWebcam", centauri.webcamOn)

        TestStore.buyPremium() // the control center, which adds a printer
        app.idle() // the swipe is taken from the next frame on
        app.openControlCenter()
        app.click("control-center-manage")
        app.click("menu-item:add-instance")
        // signIn reassigns id to the new Centauri 2 instance, so state() now reads that instance's
        // webcam.
        signIn(BackendType.Centauri2, centauri2.url)
        awaitFrame("Centauri 2's frames") { _, bitmap -> Color.red(bitmap.getPixel(8, 18)) > 200 && Color.blue(bitmap.getPixel(56, 18)) > 200 }
    }

    @Test
    fun `through Obico its frames show, and while it does not watch it says so`() {
        // No webcams are configured on Moonraker; frames can only come through Obico.
        val standIn = moonraker()
        val obico = ObicoStandIn(standIn.url).start().closing()
        val tunnel = obico.tunnel().apply { watching = false }
        // Takes the port of a socket opened and closed at once, so the main URL points at a port
        // where nothing is usually listening and the alternative Obico URL is the way in.
        val dead = ServerSocket(0).use { it.localPort }
        app.startControls(
            AppDriver.printer(id, "http://127.0.0.1:$dead/", BackendType.Moonraker)
                .copy(alternativeWebUrl = obico.endpoint(tunnel).toUrl(), alternativeWebUrlPlugin = "obico")
        )

        app.waitFor("not watching") { app.hasText("Obico is not watching the webcam right now") }
        tunnel.watching = true
        // Retried after watching is turned back on.
        app.clickText("Try again")
        awaitFrame("Obico's frame") { _, bitmap -> Color.green(bitmap.getPixel(32, 18)) > 200 && Color.red(bitmap.getPixel(32, 18)) < 60 }
        // No stream was opened on the Moonraker server, so the frame came through Obico.
        assertEquals(0, standIn.openWebcamStreams.get())
    }

    /** The OctoPrint stand-in, started: it and its URL. */
    private fun octoPrint() = OctoPrintStandIn().let { standIn -> standIn to standIn.start().also { closeables += AutoCloseable(standIn::stop) } }

    @Test
    fun `signed in to OctoPrint, its webcam shows the printer's frames`() {
        val (standIn, url) = octoPrint()
        app.signInToOctoPrint(standIn, url)
        // Not flipped here: red on the left and blue on the right, the reverse of the flipped
        // test.
        app.waitFor("frames shown") { app.node("webcam-frame") != null && shownHalves().let { (left, right) -> left.isRed() && right.isBlue() } }
    }

    @Test
    fun `signed in to OctoPrint through Obico's tunnel, the webcam shows Obico's frame`() {
        val (standIn, url) = octoPrint()
        val obico = ObicoStandIn(url).start().closing()
        System.setProperty("octoapp.obicoUrl", obico.url)
        // Registered as a closeable so the property is cleared in tearDown along with the servers.
        closeables += AutoCloseable { System.clearProperty("octoapp.obicoUrl") }
        // Signs in by typing the Obico tunnel endpoint instead of the OctoPrint URL.
        app.signInToOctoPrint(standIn, url, typed = obico.endpoint(obico.tunnel()))
        app.waitFor("Obico's frame shown") { app.node("webcam-frame") != null && shownHalves().first.let { Color.green(it) > 200 && Color.red(it) < 60 } }
    }

    @Test
    fun `the printer's edit menu changes the stored webcam and the control follows`() = runBlocking {
        // The stream path is replaced with /nowhere/, so the first stream fails and the state
        // becomes Error.
        val standIn = moonraker(stream.replace("/webcam/?action=stream", "/nowhere/"))
        app.graph.printerConfigRepository.setActive(AppDriver.printer(id, standIn.url, BackendType.Moonraker), "test")
        // As the sign-in does, the printer's settings are saved with it
        app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id))
        // Started from the stored configuration, so the webcam settings saved by the capabilities
        // update are used.
        app.startControls(app.graph.printerConfigRepository[id]!!)
        app.waitFor("broken stream") { state() is State.Error }

        // Bought once the app's start found Google Play absent, which would leave nothing bought
        TestStore.buyPremium()
        app.idle() // the swipe is taken from the next frame on
        app.openControlCenter()
        app.click("control-center-edit:$id")
        // Waits for the menu bottom sheet to be the current destination.
        app.waitFor("edit menu") { app.host.navController.currentDestination?.id == R.id.menuBottomSheet }
        // The menu travels as a Parcelable argument of the bottom sheet. It is read from there,
        // and its items are driven directly rather than tapped.
        val menu = BundleCompat.getParcelable(app.host.navController.currentBackStackEntry!!.arguments!!, DefaultAndroidMenuHost.ArgMenu, Menu::class.java)!!
        val items = menu.getMenuItems().associateBy { it.itemId }
        val host = DefaultAndroidMenuHost(app.fragment!!)
        (items.getValue("webcam_stream_url") as InputMenuItem).onNewInput(host, "/webcam/?action=stream", null)
        (items.getValue("webcam_rotate90") as ToggleMenuItem).handleToggleFlipped(host, true)

        // single fails unless exactly one webcam is stored.
        val webcam = app.graph.printerConfigRepository[id]!!.settings!!.webcam.webcams.single()
        // Both edits must be stored: the typed stream URL and rotate90 turned on.
        assertEquals("/webcam/?action=stream" to true, webcam.urlStream to webcam.rotate90)
        // Popping the sheet returns to the controls, which should follow the stored change.
        app.host.navController.popBackStack()
        // The new state must use the typed URL and report the rotation.
        awaitFrame("frames of the typed URL, rotated") { state, _ -> state.rotate90 }
        // The stream opened before the rotation closes as the rotated one opens
        app.waitFor("one stream") { standIn.openWebcamStreams.get() == 1 }
    }
}
