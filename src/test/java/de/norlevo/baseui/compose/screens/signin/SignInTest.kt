package de.norlevo.baseui.compose.screens.signin

import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import de.norlevo.octoapp.MainActivity
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.viewmodels.SignInViewModelCore.State
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import stubs.bambu.BambuStandIn
import stubs.centauri.CentauriStandIn
import stubs.centauri2.Centauri2StandIn
import stubs.moonraker.MoonrakerStandIn
import stubs.octoprint.OctoPrintStandIn
import de.norlevo.octoapp.engine.bambu.Constants as BambuConstants
import de.norlevo.octoapp.sharedcommon.Constants as SharedConstants

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val roots = mutableListOf<ViewRootForTest>()
    private var activity: ActivityController<MainActivity>? = null
    private lateinit var host: NavHostFragment
    private val repository get() = SharedBaseInjector.get().printerConfigRepository

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun idle() {
        // A jump of the clock runs one frame, where idling through the time would run an endless animation's every frame
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        ShadowLooper.idleMainLooper()
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        Thread.sleep(20)
    }

    private fun waitFor(check: () -> Boolean) = repeat(600) { if (!check()) idle() }.also { assertTrue(check()) }

    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun <T : Function<Boolean>> SemanticsNode.act(key: SemanticsPropertyKey<AccessibilityAction<T>>, call: (T) -> Any?) =
        call(all().first { key in it.config }.config[key].action!!)

    private fun startSignIn(): SignInViewModel {
        // Frames only when the test moves the clock
        ShadowChoreographer.setPaused(true)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        host = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
            .supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment
        idle()
        assertEquals(R.id.signInFragment, host.navController.currentDestination?.id)
        return ViewModelProvider(host.childFragmentManager.primaryNavigationFragment as SignInFragment)[SignInViewModel::class.java]
    }

    /** Opens the manual entry for [type], types [url] and continues with the button or the keyboard's Go. */
    private fun typeUrl(type: BackendType, url: String, submit: Boolean = true) {
        waitFor { node("sign-in-manual-$type") != null }
        node("sign-in-manual-$type")!!.act(SemanticsActions.OnClick) { it() }
        // The sheet asks for the keyboard's focus after 0.2 s; typing before that races the focus
        waitFor { node("sign-in-manual-input")?.all()?.any { it.config.getOrNull(SemanticsProperties.Focused) == true } == true }
        node("sign-in-manual-input")!!.act(SemanticsActions.SetText) { it(AnnotatedString(url)) }
        idle()
        if (submit) node("sign-in-continue-button")!!.act(SemanticsActions.OnClick) { it() }
        else node("sign-in-manual-input")!!.act(SemanticsActions.OnImeAction) { it() }
        idle()
    }

    private fun waitForSaved(): PrinterConfigurationV3 {
        waitFor { repository.getActiveInstanceSnapshot() != null }
        return repository.getActiveInstanceSnapshot()!!
    }

    /** What the URL sheet hands on for a typed URL: saved, then the controls follow. */
    private fun signIn(url: String, type: BackendType, key: String? = null) {
        startSignIn().moveToState(State.Probe(url, type, emptyMap(), key))
        val saved = waitForSaved()
        assertEquals(type, saved.type)
        assertEquals(url.trimEnd('/'), saved.webUrl.toString().trimEnd('/'))
        waitFor { host.navController.currentDestination?.id == R.id.controlsFragment }
    }

    @After
    fun tearDown() {
        // Compose's UI dispatcher outlives the test: it must end idle, or the next test's screens stand still
        ViewRootForTest.onViewCreatedCallback = null
        activity?.pause()?.stop()?.destroy()
        idle()
    }

    @Test
    fun `with no printer saved the start shows the sign-in, a Moonraker URL is probed and saved`() = MoonrakerStandIn().start().use {
        signIn(it.url, BackendType.Moonraker)
    }

    @Test
    fun `a Centauri printer is saved as found`() = CentauriStandIn().start().use { signIn(it.url, BackendType.Centauri) }

    @Test
    fun `a Centauri 2 printer is saved with its serial number and access code`() = Centauri2StandIn(mqttPort = 0, httpPort = 0, udpPort = 0).start().use {
        signIn(it.url, BackendType.Centauri2, "${it.serialNumber}/${it.accessCode}")
    }

    @Test
    fun `an OctoPrint URL typed by hand gets its key through the app-key request`() {
        val standIn = OctoPrintStandIn()
        val url = standIn.start()
        try {
            startSignIn()
            typeUrl(BackendType.OctoPrint, url)
            waitFor { standIn.pendingAppKeyRequests.isNotEmpty() }
            val token = standIn.pendingAppKeyRequests.first()
            val decision = URL("$url/plugin/appkeys/decision/$token").openConnection() as HttpURLConnection
            decision.requestMethod = "POST"
            decision.doOutput = true
            decision.setRequestProperty("X-Api-Key", standIn.apiKey)
            decision.outputStream.use { it.write("""{"decision": true}""".toByteArray()) }
            assertEquals(204, decision.responseCode)
            val saved = waitForSaved()
            assertEquals(BackendType.OctoPrint, saved.type)
            assertTrue(saved.apiKey.isNotBlank() && saved.apiKey != standIn.apiKey)
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun `Bambu takes the access code typed after the probe`() = BambuStandIn().start().use { bambu ->
        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
        startSignIn()
        typeUrl(BackendType.Bambu, bambu.mqttUrl)
        waitFor { node("sign-in-api-key-input") != null }
        node("sign-in-api-key-input")!!.act(SemanticsActions.SetText) { it(AnnotatedString("${bambu.accessCode}/${bambu.serial}")) }
        idle()
        node("sign-in-api-key-continue")!!.act(SemanticsActions.OnClick) { it() }
        assertEquals(BackendType.Bambu, waitForSaved().type)
        SharedConstants.bambuTlsCert = emptyList()
    }

    @Test
    fun `discovery lists the printer that answers it`() = CentauriStandIn(discoveryPort = 3000).start().use {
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
        val octoPrint = OctoPrintStandIn(port = 80).apply { start() }
        val bambu = BambuStandIn(mqttPort = BambuConstants.BambuMqttPort).start()
        SharedConstants.bambuTlsCert = listOf(bambu.certificatePem)
        System.setProperty("octoapp.discoveryAddress", "127.0.0.1")
        fun tap(label: String) {
            fun text() = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            waitFor { text() != null }
            // The list item's click target lies behind its texts
            nodes().first { SemanticsActions.OnClick in it.config && it.boundsInWindow.contains(text()!!.boundsInWindow.center) }.act(SemanticsActions.OnClick) { it() }
            idle()
        }
        try {
            startSignIn()
            tap("OctoPrint via UPnP")
            waitFor { octoPrint.pendingAppKeyRequests.isNotEmpty() }

            // The app opened again
            activity?.pause()?.stop()?.destroy()
            startSignIn()
            tap(bambu.name)
            waitFor { node("sign-in-api-key-input") != null }
            node("sign-in-api-key-input")!!.act(SemanticsActions.SetText) { it(AnnotatedString("${bambu.accessCode}/${bambu.serial}")) }
            idle()
            node("sign-in-api-key-continue")!!.act(SemanticsActions.OnClick) { it() }
            waitFor { host.navController.currentDestination?.id == R.id.controlsFragment }
        } finally {
            System.clearProperty("octoapp.discoveryAddress")
            SharedConstants.bambuTlsCert = emptyList()
            bambu.close()
            octoPrint.stop()
        }
    }

    @Test
    fun `an empty URL and an unreachable URL each show their error`() {
        startSignIn()
        typeUrl(BackendType.Moonraker, "", submit = false)
        val invalid = getString("sign_in___discovery___error_invalid_url")
        waitFor { nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == invalid } == true } }

        val port = ServerSocket(0).use { it.localPort }
        node("sign-in-manual-input")!!.act(SemanticsActions.SetText) { it(AnnotatedString("http://127.0.0.1:$port")) }
        idle()
        node("sign-in-continue-button")!!.act(SemanticsActions.OnClick) { it() }
        waitFor { node("sign-in-error") != null }
    }
}
