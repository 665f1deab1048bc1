/*
 * Builds the remote access setup screen as a collapsible header, a tab row and a horizontal pager
 * with one page per remote access service. rememberRemoteAccessController turns the view model's
 * state and a remembered selected service into a RemoteAccessController. Both the tab row and the
 * pager read and write its selectedIndex. Effects in Services keep the two in step, collapse the
 * header on tab changes, and log analytics for services that are neither installed nor connected.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoScrollableTabRow
import de.norlevo.baseui.compose.framework.components.OctoText
import de.norlevo.baseui.compose.framework.layout.CollapsibleHeaderScreenScaffold
import de.norlevo.baseui.compose.framework.layout.CollapsibleHeaderScreenScope
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.OctoAnalytics
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.sharedcommon.utils.parseHtml
import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore

/**
 * The default controller comes from the view model for the current LocalOctoPrint instance.
 * Passing a different controller changes which services and selection the tabs and pager show.
 */
@Composable
fun RemoteAccessScreen(
    controller: RemoteAccessController = rememberRemoteAccessController(),
) = CollapsibleHeaderScreenScaffold(
    header = { Header() },
    tabs = { Tabs(controller) },
    content = { Services(controller) }
)

/**
 * The header shows a centred title, a 16:9 Lottie animation and an HTML description that can hold
 * links.
 */
@Composable
private fun Header() = Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    modifier = Modifier.padding(OctoAppTheme.dimens.margin2)

) {
    Text(
        text = stringResource(id = R.string.configure_remote_access___title),
        modifier = Modifier.padding(top = OctoAppTheme.dimens.margin2),
        color = OctoAppTheme.colors.darkText,
        style = OctoAppTheme.typography.title,
        textAlign = TextAlign.Center,
    )

    val composition by rememberLottieComposition(
        spec = LottieCompositionSpec.RawRes(R.raw.octo_vacation)
    )
    LottieAnimation(
        composition = composition,
        modifier = Modifier
            .aspectRatio(16f / 9f)
            .padding(vertical = OctoAppTheme.dimens.margin2)
            .fillMaxWidth()
    )

    // The FAQ URI is formatted into the string resource before HTML parsing, so the link is part
    // of the parsed text. The click handler is remembered so the same lambda survives
    // recomposition, and it opens the tapped URL.
    OctoText(
        text = stringResource(
            id = R.string.configure_remote_acces___description,
            UriLibrary.getFaqUri("user_remotely")
        ).parseHtml(),
        textAlign = TextAlign.Center,
        color = OctoAppTheme.colors.normalText,
        style = OctoAppTheme.typography.base,
        onUrlOpened = remember { { Uri.parse(it).open(); true } }
    )
}

/**
 * The options follow the order of controller.services, so a tab index is also a pager page index.
 * Writing selectedIndex here is what makes Services scroll the pager.
 */
@Composable
private fun Tabs(controller: RemoteAccessController) = OctoScrollableTabRow(
    selectedIndex = controller.selectedIndex,
    onSelection = remember(controller) { { controller.selectedIndex = it } },
    options = controller.services.map { it.title },
    modifier = Modifier.padding(vertical = OctoAppTheme.dimens.margin1),
)

/**
 * This when is exhaustive, so a new Service entry needs a title here and a page in the pager
 * below.
 */
private val RemoteAccessViewModelCore.Service.title
    @Composable get() = when (this) {
        RemoteAccessViewModelCore.Service.OctoEverywhere -> stringResource(id = R.string.configure_remote_acces___octoeverywhere___title)
        RemoteAccessViewModelCore.Service.Obico -> stringResource(id = R.string.configure_remote_acces___spaghetti_detective___title)
        RemoteAccessViewModelCore.Service.Ngrok -> stringResource(id = R.string.configure_remote_acces___ngrok___title)
        RemoteAccessViewModelCore.Service.Manual -> stringResource(id = R.string.configure_remote_acces___manual___title)
    }

@Composable
private fun CollapsibleHeaderScreenScope.Services(controller: RemoteAccessController) {
    // The state starts as empty lists until the view model emits. Returning early avoids a pager
    // with zero pages and the services[0] read below.
    if (controller.services.isEmpty()) {
        return
    }

    // The selectedIndex effect also runs on first composition. This flag keeps that first run from
    // collapsing the header or hiding the keyboard.
    var initialChange by remember { mutableStateOf(true) }
    val selectedIndex = controller.selectedIndex
    val pagerState = rememberPagerState(initialPage = selectedIndex) { controller.services.size }
    val keyboard = LocalSoftwareKeyboardController.current
    // This runs once when Services enters composition. It logs the screen opening and, if the
    // first service is neither installed nor connected, logs which service sits in first position.
    LaunchedEffect(Unit) {
        OctoAnalytics.logEvent(OctoAnalytics.Event.RemoteConfigScreenOpened)
        val service = controller.services[0]
        val isNotConnected = !controller.installedServices.contains(service) && !controller.connectedServices.contains(service)
        if (isNotConnected) {
            when (service) {
                RemoteAccessViewModelCore.Service.OctoEverywhere -> OctoAnalytics.logEvent(OctoAnalytics.Event.OctoEverywhereServiceAtPosition1)
                RemoteAccessViewModelCore.Service.Obico -> OctoAnalytics.logEvent(OctoAnalytics.Event.ObicoServiceAtPosition1)
                else -> {}
            }
        }
    }
    // After the first run, each tab change collapses the header and hides the keyboard, then
    // animates to the page. For example, tab 0 to 2 scrolls to page 2. The settled page 2 is then
    // written back, which is the same index, so this effect does not restart.
    LaunchedEffect(controller.selectedIndex) {
        if (initialChange) {
            initialChange = false
        } else {
            collapse()
            keyboard?.hide()
        }
        pagerState.animateScrollToPage(controller.selectedIndex)
    }
    // A swipe that settles on a page writes its index back so the tab row follows. This also runs
    // for the initial page. Presented events are logged only for services not yet installed or
    // connected, and never for Manual.
    LaunchedEffect(pagerState.settledPage) {
        controller.selectedIndex = pagerState.settledPage
        val service = controller.services[pagerState.settledPage]
        val isNotConnected = !controller.installedServices.contains(service) && !controller.connectedServices.contains(service)
        if (isNotConnected) {
            when (service) {
                RemoteAccessViewModelCore.Service.OctoEverywhere -> OctoAnalytics.logEvent(OctoAnalytics.Event.OctoEverywhereServicePresented)
                RemoteAccessViewModelCore.Service.Obico -> OctoAnalytics.logEvent(OctoAnalytics.Event.ObicoServicePresented)
                RemoteAccessViewModelCore.Service.Ngrok -> OctoAnalytics.logEvent(OctoAnalytics.Event.NgrokServicePresented)
                else -> {}
            }
        }
    }

    // Each page is chosen from the service at that index, so pages follow the same order as the
    // tabs.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(OctoAppTheme.dimens.margin2),
        pageSpacing = OctoAppTheme.dimens.margin12,
    ) { page ->
        when (controller.services[page]) {
            RemoteAccessViewModelCore.Service.OctoEverywhere -> RemoteAccessOctoEverywhereView()
            RemoteAccessViewModelCore.Service.Obico -> RemoteAccessObicoView()
            RemoteAccessViewModelCore.Service.Ngrok -> RemoteAccessNgrokView()
            RemoteAccessViewModelCore.Service.Manual -> RemoteAccessManualView()
        }
    }

}

/**
 * The view model is built from the current instance's id and keyed by the factory's id, so each
 * key gets its own view model.
 */
@Composable
private fun rememberRemoteAccessController(): RemoteAccessController = with(LocalOctoPrint.current) {
    val factory = RemoteAccessViewModel.Factory(this.id)
    val vm = viewModel<RemoteAccessViewModel>(
        key = factory.id,
        factory = factory,
    )
    // The selection is stored as a Service rather than an index, so the same service stays
    // selected if the list changes order. Null means nothing has been chosen yet.
    var selectedService by remember { mutableStateOf<RemoteAccessViewModelCore.Service?>(null) }
    val state = vm.state.collectAsState(RemoteAccessViewModelCore.State(emptyList(), emptyList(), emptyList(), emptyList())).value
    object : RemoteAccessController {
        override val services get() = state.services
        override val installedServices get() = state.installedServices
        override val connectedServices get() = state.connectedServices
        /**
         * indexOf gives -1 for null or for a service no longer listed, and this is coerced to 0.
         * So with selectedService null, -1 becomes 0 and the first tab shows.
         */
        override var selectedIndex: Int
            get() = services.indexOf(selectedService).coerceAtLeast(0)
            set(value) {
                // An out-of-range index stores null, which then reads back as index 0.
                selectedService = services.getOrNull(
                    value
                )
            }
    }
}
