package de.norlevo.testing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import de.norlevo.octoapp.MainActivity
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.http.framework.toUrl
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import stubs.octoprint.OctoPrintStandIn

/**
 * The app from its start under Robolectric, for tests that go through its screens: it keeps the
 * Compose roots (screens, dialogs, sheets) to find and act on their nodes. Closing it destroys the
 * activity and idles once more: Compose's UI dispatcher outlives a test, and the next test's
 * screens would stand still.
 */
class AppDriver : AutoCloseable {

    val graph get() = SharedBaseInjector.get()
    private val roots = mutableListOf<ViewRootForTest>()
    var controller: ActivityController<MainActivity>? = null
        private set
    val activity get() = controller!!.get()
    val host get() = activity.supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment
    val fragment: Fragment? get() = host.childFragmentManager.primaryNavigationFragment

    /** Starts the app, with [printer] saved and active when given; frames come only as the clock advances. */
    fun start(printer: PrinterConfigurationV3? = null, intent: Intent? = null): MainActivity {
        printer?.let { graph.printerConfigRepository.setActive(it, "test") }
        ShadowChoreographer.setPaused(true)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    /** Starts the app on the controls of [printer]. */
    fun startControls(printer: PrinterConfigurationV3): MainActivity = start(printer).also {
        waitFor("controls") { host.navController.currentDestination?.id == R.id.controlsFragment && fragment?.view != null }
    }

    /** Signs in through the sign-in's manual entry for [type]: types [url], goes on with the button or the keyboard's Go, and types [apiKey] when the printer asks for one. */
    fun signIn(type: BackendType, url: String, apiKey: String? = null, submit: Boolean = true) {
        click("sign-in-manual-$type")
        // The sheet asks for the keyboard's focus after 0.2 s; typing before that races the focus
        waitFor("focus") { node("sign-in-manual-input")?.all()?.any { it.config.getOrNull(SemanticsProperties.Focused) == true } == true }
        type("sign-in-manual-input", url)
        if (submit) click("sign-in-continue-button") else await("sign-in-manual-input").act(SemanticsActions.OnImeAction) { it() }.also { idle() }
        apiKey ?: return
        type("sign-in-api-key-input", apiKey)
        click("sign-in-api-key-continue")
    }

    /** Grants the app's pending key request at the OctoPrint stand-in, as its user does in its web interface. */
    fun grantAccess(standIn: OctoPrintStandIn, url: String) {
        waitFor("key request") { standIn.pendingAppKeyRequests.isNotEmpty() }
        val decision = URL("$url/plugin/appkeys/decision/${standIn.pendingAppKeyRequests.first()}").openConnection() as HttpURLConnection
        decision.requestMethod = "POST"
        decision.doOutput = true
        decision.setRequestProperty("X-Api-Key", standIn.apiKey)
        decision.outputStream.use { it.write("""{"decision": true}""".toByteArray()) }
        assertEquals(204, decision.responseCode)
    }

    /** Hands a link to the running activity, as Android does for the app's own links. */
    fun open(intent: Intent) {
        controller!!.newIntent(intent)
        idle()
    }

    // A jump of the clock runs one frame, where idling through the time would run an endless animation's every frame
    fun idle() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        ShadowLooper.idleMainLooper()
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        Thread.sleep(20)
    }

    fun waitFor(what: String, seconds: Int = 45, check: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            if (System.currentTimeMillis() > until) fail("No $what")
            idle()
        }
    }

    /** What [view], the activity's window unless given, draws. */
    fun screen(view: View = activity.window.decorView): Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun nodeWithText(text: String) = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            node.config.getOrNull(SemanticsProperties.EditableText)?.text == text
    }

    fun hasText(text: String) = nodeWithText(text) != null

    /** The node tagged [tag], once shown. */
    fun await(tag: String): SemanticsNode {
        waitFor(tag) { node(tag) != null }
        return node(tag)!!
    }

    fun click(tag: String) = await(tag).act(SemanticsActions.OnClick) { it() }.also { idle() }

    fun clickText(text: String) {
        waitFor(text) { hasText(text) }
        nodeWithText(text)!!.clickable().act(SemanticsActions.OnClick) { it() }
        idle()
    }

    fun type(tag: String, text: String) = await(tag).act(SemanticsActions.SetText) { it(AnnotatedString(text)) }.also { idle() }

    /** Clicks the node described as [description], e.g. an icon button. */
    fun clickDescription(description: String) {
        fun find() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
        waitFor(description) { find() != null }
        find()!!.clickable().act(SemanticsActions.OnClick) { it() }
        idle()
    }

    /** A finger put down on the node described as [description], moved [byX] px in steps and lifted. */
    fun touch(description: String, byX: Float = 0f) {
        fun find() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
        waitFor(description) { find() != null }
        val at = find()!!.boundsInWindow.center
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, at.y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, at.x)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, at.x + byX * it / 10) }
        send(MotionEvent.ACTION_UP, at.x + byX)
    }

    /** The control center beside the controls, opened by a horizontal swipe across the screen. */
    fun openControlCenter() {
        val view = activity.window.decorView
        val y = view.height / 2f
        // The screen takes the swipe once it knows quick switch is bought, a moment after its start
        repeat(3) {
            val down = SystemClock.uptimeMillis()
            fun touch(action: Int, x: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also {
                activity.dispatchTouchEvent(it)
                it.recycle()
                ShadowLooper.idleMainLooper()
            }
            touch(MotionEvent.ACTION_DOWN, view.width * 0.9f)
            (1..10).forEach {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16))
                touch(MotionEvent.ACTION_MOVE, view.width * (0.9f - 0.08f * it))
            }
            touch(MotionEvent.ACTION_UP, view.width * 0.1f)
            repeat(10) { idle() }
            if (node("control-center-manage") != null) return
        }
    }

    /** The main menu, opened by a tap on the bottom bar's button. */
    fun showMainMenu() {
        touch(activity.getString(R.string.bottom_bar___main_menu))
        waitFor("main menu") { hasText(activity.getString(R.string.main_menu___item_show_settings)) }
    }

    /** The printer menu, from the main menu's printer button (the last text of its name: a power device may have it too). */
    fun showPrinterMenu() {
        showMainMenu()
        val text = activity.getString(R.string.main_menu___item_show_printer)
        nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.clickable().act(SemanticsActions.OnClick) { it() }
        idle()
    }

    fun closeMainMenu() {
        host.navController.popBackStack(R.id.menuBottomSheet, true)
        idle()
    }

    /** The Android views (not Compose nodes) of the activity's window. */
    fun views(): List<View> = activity.window.decorView.all()

    /** Clicks the Android view showing [text], e.g. a button inside Compose content. */
    fun clickView(text: String) {
        fun find() = views().firstOrNull { (it as? TextView)?.text?.toString() == text && it.isAttachedToWindow }
        waitFor(text) { find() != null }
        find()!!.performClick()
        idle()
    }

    private val enterValueDialog get() = ((activity.supportFragmentManager.findFragmentByTag("enter-value") as? DialogFragment)?.dialog as? AlertDialog)?.takeIf { it.isShowing }

    /** The fields of the enter-value dialog, once it shows. */
    fun enterValueInputs(): List<EditText> {
        waitFor("enter-value dialog") { enterValueDialog != null }
        idle() // its buttons take their actions once it has shown
        return enterValueDialog!!.window!!.decorView.all().filterIsInstance<EditText>()
    }

    /** Types [values] into the enter-value dialog's fields and presses its button. */
    fun enterValues(vararg values: String) {
        enterValueInputs().zip(values) { input, value -> input.setText(value) }
        enterValueDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Presses the enter-value dialog's Cancel button. */
    fun cancelEnterValue() {
        enterValueInputs()
        enterValueDialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * From the start, signs in to the OctoPrint stand-in through the screens: types [typed] (its
     * [url] unless another way to it), grants the app's key request there and waits until the
     * printer is saved with its settings and its controls show. The saved printer.
     */
    fun signInToOctoPrint(standIn: OctoPrintStandIn, url: String, typed: String = url): PrinterConfigurationV3 {
        start()
        signIn(BackendType.OctoPrint, typed)
        grantAccess(standIn, url)
        waitFor("controls with settings") {
            graph.printerConfigRepository.getActiveInstanceSnapshot()?.settings != null &&
                host.navController.currentDestination?.id == R.id.controlsFragment && fragment?.view != null
        }
        return graph.printerConfigRepository.getActiveInstanceSnapshot()!!
    }

    override fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        controller?.pause()?.stop()?.destroy()
        idle()
    }

    private fun SemanticsNode.clickable(): SemanticsNode = generateSequence(this) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } ?: this

    companion object {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())

        fun <T : Function<Boolean>> SemanticsNode.act(key: SemanticsPropertyKey<AccessibilityAction<T>>, call: (T) -> Any?) =
            call(all().first { key in it.config }.config[key].action!!)

        fun printer(id: String, url: String, type: BackendType, apiKey: String = "") =
            PrinterConfigurationV3(id = id, webUrl = url.toUrl(), apiKey = apiKey, type = type)
    }
}
