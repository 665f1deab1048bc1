/*
 * A scrolling help page built from two lists, FAQs and tutorials, each loaded once through
 * produceState. Each list starts empty and stays empty when its load fails; the error is only
 * logged, so the headings still show with nothing under them. Tapping a FAQ navigates through the
 * hosting View's NavController. Tutorials are inflated view cards shown through AndroidView, and
 * the feedback item opens a dialog through the provided fragment manager.
 */
package de.norlevo.baseui.compose.screens.help

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.findNavController
import de.norlevo.baseui.R
import de.norlevo.baseui.common.feedback.SendFeedbackDialog
import de.norlevo.baseui.compose.framework.components.OctoText
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsTopPadding
import de.norlevo.baseui.compose.menu.SimpleMenuItem
import de.norlevo.baseui.compose.theme.LocalFragmentManager
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.databinding.TutorialViewBinding
import de.norlevo.baseui.di.BaseUiInjector
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.help.faq.HelpFragmentDirections
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedexternalapis.faq.FaqApi
import de.norlevo.octoapp.sharedexternalapis.faq.model.Faq
import de.norlevo.octoapp.sharedexternalapis.tutorials.model.Tutorial
import io.github.aakira.napier.Napier
import kotlin.time.Clock

/**
 * The help launcher: the help articles, the video tutorials (shown, they count as seen) and the
 * way to send feedback.
 */
@Composable
fun HelpLauncherView() {
    val view = LocalView.current
    val fragmentManager = LocalFragmentManager.current
    // With no keys, the producer runs once while this stays in composition; nothing retries a
    // failed load.
    val faqs by produceState(emptyList<Faq>()) {
        value = try {
            FaqApi().getFaqs()
        } catch (e: Exception) {
            Napier.e(tag = "HelpLauncherView", message = "Failed to load FAQs", throwable = e)
            emptyList()
        }
    }
    val tutorials by produceState(emptyList<Tutorial>()) {
        value = try {
            // tutorialsSeenAt is written inside also, only after getTutorials returns; a failed
            // load leaves the earlier timestamp in place.
            BaseInjector.get().tutorialsRepository().getTutorials().also {
                SharedBaseInjector.get().preferences.tutorialsSeenAt = Clock.System.now()
            }
        } catch (e: Exception) {
            Napier.e(tag = "HelpLauncherView", message = "Failed to load tutorials", throwable = e)
            emptyList()
        }
    }

    // verticalScroll on a Column composes every FAQ item and tutorial card at once; there is no
    // lazy list here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .octoAppInsetsTopPadding()
            .padding(OctoAppTheme.dimens.margin2),
        verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    ) {
        OctoText(text = stringResource(R.string.help___title), style = OctoAppTheme.typography.titleBig)
        OctoText(text = stringResource(R.string.help___faq_title), style = OctoAppTheme.typography.title)
        faqs.forEach { faq ->
            SimpleMenuItem(
                title = faq.title,
                icon = painterResource(R.drawable.ic_round_menu_book_24),
                style = MenuItemStyle.Neutral,
                enforceSingleLine = false,
            ) {
                // Uses the NavController found from the hosting View, with faq.id as the argument
                // of the action from HelpFragmentDirections.
                view.findNavController().navigate(HelpFragmentDirections.actionShowFaq(faq.id))
            }
        }
        OctoText(text = stringResource(R.string.help___tutorials_title), style = OctoAppTheme.typography.title)
        // Each tutorial inflates its own card view.
        tutorials.forEach { TutorialCard(it) }
        SimpleMenuItem(
            title = stringResource(R.string.help___send_feedback),
            icon = painterResource(R.drawable.ic_round_send_24),
            style = MenuItemStyle.Support,
        ) {
            // fragmentManager is a nullable provider; if it or its result is null, the tap does
            // nothing. The dialog is shown under the tag "send-feedback".
            fragmentManager?.invoke()?.let { SendFeedbackDialog().show(it, "send-feedback") }
        }
    }
}

/**
 * The factory inflates the card layout once, and update binds to its root again to set title and
 * detail, hide the hide-hint button and make learn-more open tutorial.url. The widest thumbnail,
 * if any, is loaded into hero with Picasso; with no thumbnails, hero is left as it is.
 */
@Composable
private fun TutorialCard(tutorial: Tutorial) = AndroidView(
    modifier = Modifier.fillMaxWidth(),
    factory = { context -> TutorialViewBinding.inflate(LayoutInflater.from(context)).root },
    update = { card ->
        val binding = TutorialViewBinding.bind(card)
        binding.title.text = tutorial.title
        binding.detail.text = tutorial.description
        binding.buttonHideHint.visibility = View.GONE
        binding.buttonLearnMore.setOnClickListener { Uri.parse(tutorial.url).open() }
        tutorial.thumbnails.maxByOrNull { it.width }?.url?.let { BaseUiInjector.get().picasso().load(it).into(binding.hero) }
    },
)
