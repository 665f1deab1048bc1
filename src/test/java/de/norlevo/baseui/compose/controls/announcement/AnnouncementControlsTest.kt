/*
 * Drives the announcement area of the printer controls through AppDriver against local OctoPrint,
 * Bambu and Bambu wiki servers. It checks which announcements appear, where their learn-more links
 * lead and how the companion sheet's Later postpones one. Each test registers the close of every
 * server it starts in stops, and tearDown runs those after closing the app. tearDown then clears
 * the remote config values, the wiki URL property, the Bambu TLS certificates and the companion
 * postponement, so the next test starts from the defaults. Announcements are found by their
 * semantics test tag, which begins with "announcement:" and the announcement's id.
 */
package de.norlevo.baseui.compose.controls.announcement

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.usecase.UpdateInstanceCapabilitiesUseCase
import de.norlevo.octoapp.base.usecase.mmu.MmuLoadSlotUseCase
import de.norlevo.octoapp.engine.bambu.Constants
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.testing.AppDriver
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bambu.BambuStandIn
import stubs.bambuwiki.BambuWikiStandIn
import stubs.octoprint.OctoPrintStandIn
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class AnnouncementControlsTest {

    private val app = AppDriver()
    /**
     * Stop or close actions of the servers a test starts, run by tearDown in the order they were
     * added.
     */
    private val stops = mutableListOf<() -> Unit>()
    /**
     * Values map of the shared FirebaseRemoteConfig instance, written directly by tests to supply
     * announcement and offer JSON. Because the instance outlives a single test, tearDown clears
     * it.
     */
    private val remoteConfig = FirebaseRemoteConfig.getInstance().values
    /**
     * Instance id given to every printer a test activates or starts, and the key it is looked up
     * by in the repository.
     */
    private val id = "announcements"

    @After
    fun tearDown() {
        app.close()
        stops.forEach { it() }
        // Without this, the remote announcement and the sale offer of one test would still be
        // present in the next.
        remoteConfig.clear()
        System.clearProperty("octoapp.bambuWikiUrl")
        SharedConstants.bambuTlsCert = emptyList()
        // Setting the companion-install postponement back to the epoch keeps a Later tapped in one
        // test from hiding the announcement in another.
        app.graph.preferences.askCompanionInstallNotBefore = Instant.fromEpochMilliseconds(0)
    }

    /**
     * Activates a printer on a fresh OctoPrint server and runs the capabilities update to
     * completion inside runBlocking before startControls, so the controls open only after that
     * update has finished.
     */
    private fun startOnOctoPrint() {
        val octoPrint = OctoPrintStandIn()
        val url = octoPrint.start()
        stops += octoPrint::stop
        app.graph.printerConfigRepository.setActive(AppDriver.printer(id, url, BackendType.OctoPrint, octoPrint.apiKey), "test")
        runBlocking { app.graph.updateInstanceCapabilitiesUseCase().execute(UpdateInstanceCapabilitiesUseCase.Params(id)) }
        // The !! relies on setActive having stored the configuration under id just above.
        app.startControls(app.graph.printerConfigRepository[id]!!)
    }

    /** The tag of the announcement whose id starts with [id], with [suffix]. */
    private fun tag(id: String, suffix: String = "") = app.nodes().firstNotNullOfOrNull { node ->
        node.config.getOrNull(SemanticsProperties.TestTag)?.takeIf { it.startsWith("announcement:$id") && it.endsWith(suffix) }
    }

    /** The link a tap on the announcement's learn-more opens. */
    private fun openLearnMore(id: String): String {
        // The !! fails the test at once when no learn-more for that announcement is on screen.
        app.click(tag(id, ":learn-more")!!)
        // The learn-more starts an activity instead of navigating. The next intent recorded by
        // Robolectric's shadow activity must be ACTION_VIEW, and its data URI is the returned
        // link.
        return shadowOf(app.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data.toString()
    }

    @Test
    fun `Bambu HMS faults show the local text, else the wiki's title and page, else the code with the wiki's home`() {
        // The Bambu printer needs its TLS certificate, FTP port and wiki URL wired in before
        // startControls, so all three are set first.
        val bambu = BambuStandIn().start()
        val wiki = BambuWikiStandIn().start()
        stops += listOf(bambu::close, wiki::close)
        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
        Constants.BambuFtpPort = bambu.ftpPortInUse
        System.setProperty("octoapp.bambuWikiUrl", wiki.url)
        // Only this code is known to the wiki server, so it gets a wiki title and page, while the
        // third fault falls back.
        wiki.codes["0701_2000_0002_0002"] = "No filament in the second AMS's first slot"
        // The Bambu apiKey joins the access code and the serial with a slash.
        app.startControls(PrinterConfigurationV3(id = id, webUrl = bambu.mqttUrl.toUrl(), apiKey = "${bambu.accessCode}/${bambu.serial}", type = BackendType.Bambu))

        // The AMS's empty fourth tray, then the first trays of a second and third AMS the printer lacks
        listOf(0 to 3, 1 to 0, 2 to 0).forEach { (unit, slot) ->
            runCatching { runBlocking { app.graph.mmuLoadSlotUseCase().execute(MmuLoadSlotUseCase.Params(instanceId = id, unitId = unit, slotId = slot)) } }
        }

        // The three faults are checked in turn: local text, then wiki title and page, then the
        // bare code with the wiki's home.
        app.waitFor("local text") { app.hasText("AMS1 Slot4 is empty; please load a new filament.") }
        // A fault shown with local text offers no learn-more link.
        assertNull(tag("bambu_hms_0700-2300-0002-0002", ":learn-more"))
        app.waitFor("wiki title") { app.hasText("Bambu HMS: No filament in the second AMS's first slot") }
        // The announcement id writes the code with dashes (0701-2000-0002-0002), while the wiki
        // link writes it with underscores (0701_2000_0002_0002).
        assertEquals("${wiki.url}/en/p1/troubleshooting/hmscode/0701_2000_0002_0002", openLearnMore("bambu_hms_0701-2000-0002-0002"))
        app.waitFor("fallback") { app.hasText("Bambu HMS: 0702-2000-0002-0002") }
        // With no wiki entry, the title is the dashed code and learn-more leads to the wiki's HMS
        // home page.
        assertEquals("${wiki.url}/en/hms/home", openLearnMore("bambu_hms_0702-2000-0002-0002"))
    }

    @Test
    fun `without the companion plugin its sheet's Later hides the announcement for 8 weeks, the remote announcement shows, the sale not (unpaid)`() {
        // The remote announcement's id "spring" is found under the tag prefix
        // announcement:remote_spring.
        remoteConfig["announcement"] = """{"id": "spring", "text": "Spring update", "learnMoreLink": "https://news.example/spring"}"""
        remoteConfig["purchase_offers"] = """{"activeConfig": {"advertisementWithData": {"id": "sale", "message": "Half price"}}}"""
        startOnOctoPrint()

        app.waitFor("remote announcement") { app.hasText("Spring update") }
        assertEquals("https://news.example/spring", openLearnMore("remote_spring"))
        // Nothing is bought in this test, and the advertisement's message must not appear.
        assertFalse(app.hasText("Half price"))

        app.waitFor("companion announcement") { app.hasText(getString("announcement___companion_plugin")) }
        // Here the learn-more opens the companion explainer sheet rather than a link.
        app.click("announcement:companion-install:learn-more")
        app.waitFor("companion sheet") { app.hasText(getString("companion_plugin_explainer___notifications_title")) }
        // The preference keeps whole milliseconds
        val before = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
        app.clickText(getString("notifications_permission___action_later"))
        app.waitFor("announcement hidden") { tag("companion-install") == null }
        val notBefore = app.graph.preferences.askCompanionInstallNotBefore
        // 56 days is 8 weeks. The stored time must lie between the moment before the tap plus 56
        // days and the current time plus 56 days.
        assertTrue("$notBefore", notBefore >= before + 56.days && notBefore <= Clock.System.now() + 56.days)
    }

    @Test
    fun `with notifications off the sheet requests the notification permission`() {
        val notifications = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // Notifications are turned off through the NotificationManager shadow, which is the case
        // in which the notification-permission announcement is clicked below.
        shadowOf(notifications).setNotificationsEnabled(false)
        startOnOctoPrint()

        app.click("announcement:notification-permission:learn-more")
        app.clickText(getString("notifications_permission___action_enable"))
        // Robolectric records the activity's last permission request, and it must ask for
        // POST_NOTIFICATIONS alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
