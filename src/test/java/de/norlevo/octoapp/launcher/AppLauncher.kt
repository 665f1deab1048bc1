/*
 * Starts local servers through MoonrakerStandIn, OctoPrintStandIn, CentauriStandIn,
 * Centauri2StandIn and BambuStandIn, and prints each address and its keys. It then starts
 * MainActivity under Robolectric with the choreographer paused and advances the main looper by
 * hand. About once a second it writes a screenshot of the window's decor view, until the requested
 * time is up. Finally it shuts every server down.
 */
package de.norlevo.octoapp.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import de.norlevo.octoapp.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.bambu.BambuStandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import de.norlevo.octoapp.engine.bambu.Constants as BambuConstants
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

/**
 * Starts the app under Robolectric (the host): the manifest's Application and launcher Activity.
 * Run by `bash tools/build.sh start SECONDS` (not a test: surefire runs it only when named).
 * Keeps the app running for `launcher.seconds` and writes PNG screenshots of the window to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        // Both system properties have defaults: 10 seconds and target/screens.
        val seconds = System.getProperty("launcher.seconds", "10").toLong()
        val screens = File(System.getProperty("launcher.screens", "target/screens")).apply { mkdirs() }
        val moonraker = MoonrakerStandIn().start()
        println("[launcher] Moonraker stand-in at ${moonraker.url}")
        val octoPrint = OctoPrintStandIn()
        println("[launcher] OctoPrint stand-in at ${octoPrint.start()}, API key ${octoPrint.apiKey}")
        val centauri = CentauriStandIn().start()
        println("[launcher] Centauri stand-in at ${centauri.url}")
        val centauri2 = Centauri2StandIn().start()
        println("[launcher] Centauri 2 stand-in at ${centauri2.url} (API key ${centauri2.serialNumber}/${centauri2.accessCode})")
        // The Bambu certificate and FTP port go into the shared constants before the activity
        // starts, so the app reaches this server over TLS and FTPS.
        val bambu = BambuStandIn().start().also { SharedConstants.bambuTlsCert = listOf(it.certificatePem); BambuConstants.BambuFtpPort = it.ftpPortInUse }
        println("[launcher] Bambu Lab stand-in at ${bambu.mqttUrl}, FTPS port ${bambu.ftpPortInUse}, API key ${bambu.accessCode}/${bambu.serial}")
        // Frames as the clock advances (the controls' banner spins endlessly while connecting)
        ShadowChoreographer.setPaused(true)
        // setup moves the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        var shot = 0
        // The end time is wall-clock; do-while runs at least one round, so even a value of 0
        // seconds gives one screenshot.
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            // Each round idles the main looper ten times by 100 ms of virtual time, with matching
            // real sleeps for background threads, about one second per screenshot.
            repeat(10) {
                looper.idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val view = activity.window.decorView
            // coerceAtLeast(1) keeps createBitmap from getting a zero size before layout.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Names carry three-digit numbers: screen-000.png, screen-001.png and so on.
            File(screens, "screen-%03d.png".format(shot++)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } while (System.currentTimeMillis() < end)
        println("[launcher] $shot screenshots in $screens")
        moonraker.close()
        octoPrint.stop()
        centauri.close()
        centauri2.close()
        bambu.close()
    }
}
