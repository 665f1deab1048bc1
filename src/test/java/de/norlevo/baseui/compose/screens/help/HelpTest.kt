/*
 * Robolectric tests of the help screens and the feedback dialog, run through AppDriver with a
 * local feed server for tutorials and FAQ and a printer server for the controls. The feed's
 * address reaches the app through system properties that are set while the test instance is
 * constructed, before the app starts, and cleared in tearDown. The main menu is searched through
 * Compose semantics, while the help screens are searched as plain View trees of TextViews.
 * startedIntent takes the activities the app launched, which covers links, the help screen and the
 * email chooser.
 */
package de.norlevo.baseui.compose.screens.help

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.test.core.app.ApplicationProvider
import de.norlevo.baseui.common.feedback.SendFeedbackDialog
import de.norlevo.baseui.databinding.SendFeedbackDialogBinding
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.testing.AppDriver
import de.norlevo.testing.AppDriver.Companion.all
import java.util.zip.ZipInputStream
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.feed.FeedStandIn
import stubs.moonraker.MoonrakerStandIn

@RunWith(RobolectricTestRunner::class)
class HelpTest {

    /**
     * Two videos from the past day count as new, and one article serves the FAQ screen.
     */
    private val feed = FeedStandIn().start().apply {
        val yesterday = Clock.System.now() - 1.days
        videos += FeedStandIn.Video("v1", "Set up remote access", "Reach your printer from anywhere", yesterday)
        videos += FeedStandIn.Video("v2", "Level the bed", "The bed screws step by step", yesterday - 1.hours)
        articles["user_remotely"] = FeedStandIn.Article("user_remotely", "Use the app remotely", "Connect through one of the remote access services.")
    }.also {
        // Set while the fields initialize, before the app field below is created.
        System.setProperty("octoapp.tutorialsUrl", it.url)
        System.setProperty("octoapp.faqUrl", "${it.url}/faq")
    }
    private val printer = MoonrakerStandIn().start()
    /**
     * Cleared before the app starts, so the provider builds its roots from this app's directories.
     */
    private val app = AppDriver().also { forgetFileProviderRoots() }

    /** The file provider keeps its roots for the whole process, but each test's app has other directories. */
    private fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache").run {
        isAccessible = true
        (get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        app.close()
        forgetFileProviderRoots()
        printer.close()
        feed.close()
        // Cleared so that later tests do not reach this closed feed.
        System.clearProperty("octoapp.tutorialsUrl")
        System.clearProperty("octoapp.faqUrl")
    }

    private fun startControls() = app.startControls(AppDriver.printer("help", printer.url, BackendType.Moonraker))

    private fun string(id: Int) = app.activity.getString(id)

    /** The next activity the app started, e.g. a link it opened. */
    private fun startedIntent(): Intent {
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var intent: Intent? = null
        // nextStartedActivity removes what it returns, so each call moves on to the next launched
        // activity.
        app.waitFor("started activity") { shadow.nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly and which isShown.
     * isShown requires the view and all its ancestors to be visible.
     */
    private fun View.textView(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text && it.isShown }
        is ViewGroup -> children.firstNotNullOfOrNull { it.textView(text) }
        else -> null
    }

    private fun textView(text: String) = app.activity.window.decorView.textView(text)

    /** The badge of the main menu's tutorials button, null without one. */
    private fun tutorialsBadge(): String? {
        // Climbs from the label to the first ancestor without Text, taken as the button, then
        // returns the first text in its subtree that parses as a number.
        val button = generateSequence(app.nodeWithText(string(R.string.main_menu___item_show_tutorials))) { it.parent }
            .first { it.config.getOrNull(SemanticsProperties.Text) == null }
        return button.all().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .firstOrNull { it.toIntOrNull() != null }
    }

    @Test
    fun `the main menu counts new tutorials, the launcher shows them as seen and opens FAQ articles`() {
        startControls()
        val tutorials = BaseInjector.get().tutorialsRepository()
        // Waits for the repository to count both videos before the menu is opened.
        app.waitFor("tutorials loaded") { tutorials.getNewTutorialsCount() == 2 }
        app.showMainMenu()
        assertEquals("2", tutorialsBadge())

        app.clickText(string(R.string.main_menu___item_show_tutorials))
        // The menu item launches the help URI rather than showing it, so the test checks the
        // intent and then opens it itself.
        val help = startedIntent()
        assertEquals(UriLibrary.getHelpUri().toString(), help.data.toString())
        app.open(help)
        app.waitFor("tutorial cards") { textView("Set up remote access") != null && textView("Level the bed") != null }
        // Showing the tutorial cards marks them as seen, so the count falls to zero.
        assertEquals(0, tutorials.getNewTutorialsCount())

        // Learn more opens the video
        (textView("Level the bed")!!.parent as ViewGroup).findViewById<View>(R.id.buttonLearnMore).performClick()
        // The link the app launched must carry the video's id, v2.
        assertEquals("https://www.youtube.com/watch?v=v2", startedIntent().data.toString())

        // Pops back to the controls while keeping them, so the main menu can open again.
        app.host.navController.popBackStack(R.id.controlsFragment, false)
        app.showMainMenu()
        // With every tutorial seen, the badge is gone.
        assertEquals(null, tutorialsBadge())
        app.clickText(string(R.string.main_menu___item_show_tutorials))
        app.open(startedIntent())

        app.clickText("Use the app remotely")
        app.waitFor("article") { textView("Connect through one of the remote access services.") != null }
        assertTrue(textView("Use the app remotely")!!.isVisible)

        // An article id the feed does not know leads to the load error text.
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getFaqUri("no_such_article").toString())))
        app.waitFor("load error") { textView(string(R.string.help___faq_load_error)) != null }
    }

    @Test
    fun `feedback goes to the email client with the message and a zipped bug report, an empty message is refused`() {
        startControls()
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(UriLibrary.getHelpUri().toString())))
        app.clickText(string(R.string.help___send_feedback))
        lateinit var dialog: SendFeedbackDialog
        app.waitFor("feedback dialog") {
            (app.fragment?.childFragmentManager?.findFragmentByTag("send-feedback") as? SendFeedbackDialog)?.takeIf { it.view != null }?.also { dialog = it } != null
        }
        val binding = SendFeedbackDialogBinding.bind(dialog.requireView())

        binding.buttonOpenEmail.performClick()
        // An empty message puts an error on the input instead of launching anything.
        assertEquals(string(R.string.feedback___error_empty_message), binding.messageInput.error)

        binding.messageInput.editText!!.setText("Stops at layer 3")
        // Logs are attached by default.
        assertTrue(binding.checkboxLogs.isChecked)
        binding.buttonOpenEmail.performClick()
        // The launched chooser carries the email in EXTRA_INTENT.
        val email = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("Stops at layer 3", email.getStringExtra(Intent.EXTRA_TEXT))
        val zip = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Left open: closing the provider's stream needs java.io opened to Robolectric
        val entries = ZipInputStream(app.activity.contentResolver.openInputStream(zip))
        // Reads entry names until nextEntry returns null.
        val names = generateSequence { entries.nextEntry?.name }.toList()
        // On failure, the message lists the entry names that were found.
        assertTrue(names.toString(), "device.txt" in names && "logs.txt" in names)
    }
}
