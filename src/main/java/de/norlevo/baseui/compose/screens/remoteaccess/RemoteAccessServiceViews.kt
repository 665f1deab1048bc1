/*
 * Builds one page per remote access service: OctoEverywhere, Obico, ngrok and a manual URL. All
 * four pages share the ServicePage frame. Each page takes the printer's RemoteAccessViewModel and
 * reads its state to learn whether its own service is connected. It then passes the view model and
 * that flag to the content for that service. Buttons run suspend actions on the view model, its
 * core or an Obico controller. The URL fields hand the typed text to a core's setRemoteUrl and
 * show a refusal as the field's error.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.common.enter_value.EnterValueFragment
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.theme.LocalOctoActivity
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.sharedcommon.ext.formatAsFileSize
import de.norlevo.octoapp.sharedcommon.http.framework.withoutBasicAuth
import de.norlevo.octoapp.viewmodels.RemoteAccessBaseViewModelCore
import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore.Service
import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore.State

/**
 * The pages' buttons: a light veil over the service's colour, under white text.
 */
val buttonColor: Color @Composable get() = OctoAppTheme.colors.whiteTranslucent3

/**
 * The key is the factory id, which joins the factory's class name and the printer id, for example
 * "…RemoteAccessViewModel.Factory@abc". Every page of one printer under the same owner gets the
 * same instance, while another printer gets its own.
 */
@Composable
internal fun rememberRemoteAccessViewModel(): RemoteAccessViewModel {
    val factory = RemoteAccessViewModel.Factory(LocalOctoPrint.current.id)
    return viewModel(key = factory.id, factory = factory)
}

@Composable
fun RemoteAccessOctoEverywhereView() = ServicePage(Service.OctoEverywhere, colorResource(R.color.octoeverywhere), R.string.configure_remote_acces___octoeverywhere___description) { vm, _ ->
    ServiceButton(stringResource(R.string.configure_remote_acces___connect), "octoeverywhere") {
        // When the call gives null, nothing is opened.
        vm.getConnectOctoEverywhereUrl()?.let { Uri.parse(it).open() }
    }
}

@Composable
fun RemoteAccessObicoView() = ServicePage(Service.Obico, colorResource(R.color.obico), R.string.configure_remote_acces___spaghetti_detective___description) { vm, connected ->
    val controller = remember(vm) { ConfigureObicoViewController(vm.core) }
    if (connected) {
        // The data usage is loaded each time a connected page enters composition. It is not shown
        // until the load sets dataUsage.
        LaunchedEffect(controller) { controller.reloadDataUsage() }
        controller.dataUsage?.let {
            PageText(stringResource(R.string.configure_remote_acces___spaghetti_detective___data_usage, it.total.formatAsFileSize(), it.monthlyCap.formatAsFileSize()))
        }
        ServiceButton(stringResource(R.string.configure_remote_acces___spaghetti_detective___reload), "obico-reload", controller.dataUsageReloader)
    } else {
        // The activity is read here because composition locals are only readable during
        // composition, and the click lambda runs outside it.
        val activity = LocalOctoActivity.current
        ServiceButton(stringResource(R.string.configure_remote_acces___connect), "obico") { controller.showObicoLeavingAppDialog(activity) }
        val title = stringResource(R.string.configure_remote_acces___spaghetti_detective___own_server)
        val hint = stringResource(R.string.configure_remote_acces___spaghetti_detective___own_server_hint)
        val error = stringResource(R.string.configure_remote_acces___spaghetti_detective___own_server_error)
        val confirm = stringResource(R.string.configure_remote_acces___connect)
        // The texts are resolved now because stringResource works only in composition. The
        // enter-value screen gets them together with the controller.
        ServiceButton(title, "obico-own-server") { EnterValueFragment.openObicoLoginUrl(title, confirm, hint, error, controller) }
    }
}

@Composable
fun RemoteAccessNgrokView() = ServicePage(Service.Ngrok, colorResource(R.color.ngrok), R.string.configure_remote_acces___ngrok___description) { vm, _ ->
    val supportsAutoConnect by vm.core.ngrok.supportsAutoConnect.collectAsState(false)
    // The emitted values are dropped. The flow is simply kept collected while this page is
    // composed, and collection restarts if the view model changes.
    LaunchedEffect(vm) { vm.core.ngrok.autoConnect.collect {} }
    if (supportsAutoConnect) PageText(stringResource(R.string.configure_remote_acces___ngrok___auto_connect))
    UrlInput(vm.core.ngrok, "ngrok")
}

@Composable
fun RemoteAccessManualView() = ServicePage(Service.Manual, OctoAppTheme.colors.accent, R.string.configure_remote_acces___manual___description) { vm, _ ->
    UrlInput(vm.core.manual, "manual")
}

/**
 * A service's page on its colour: what it does, the URL it gives when connected (without
 * credentials) with a button to remove it, and the service's own [content] once no service is
 * loading.
 */
@Composable
private fun ServicePage(
    service: Service,
    color: Color,
    description: Int,
    content: @Composable ColumnScope.(RemoteAccessViewModel, Boolean) -> Unit,
) {
    val vm = rememberRemoteAccessViewModel()
    // Before the first emission every list is empty, so no service counts as connected and no
    // content is withheld for loading.
    val state by vm.state.collectAsState(State(emptyList(), emptyList(), emptyList(), emptyList()))
    val connected = service in state.connectedServices
    // The pager centres its pages: this one starts at the top
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(color)
                .verticalScroll(rememberScrollState())
                .padding(OctoAppTheme.dimens.margin2),
            verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
        ) {
            PageText(stringResource(description))
            if (connected) {
                // The URL is shown with its basic-auth user and password removed.
                PageText(stringResource(R.string.configure_remote_acces___connected, state.url?.withoutBasicAuth().toString()))
                if (service in state.failedServices) {
                    // A reported failure text takes precedence. Without one, a generic
                    // announcement naming the service is shown.
                    PageText(state.failure ?: stringResource(R.string.configure_remote_access___disconnect_announcement, service.name))
                }
            }
            // While loading, a spinner stands in for the service content only. The description,
            // status lines and disconnect button stay visible.
            if (state.loading) CircularProgressIndicator(color = ConnectedWhite()) else content(vm, connected)
            if (connected) {
                // The test tag is built from the lowercased service name, so a service named Obico
                // gives "remote-access-obico-disconnect".
                ServiceButton(stringResource(R.string.configure_remote_acces___disconnect), "${service.name.lowercase()}-disconnect") { vm.core.disconnect() }
            }
        }
    }
}

@Composable
private fun PageText(text: String) = Text(text = text, color = ConnectedWhite(), style = OctoAppTheme.typography.base)

/**
 * Every tag passed here gets the "remote-access-" prefix.
 */
@Composable
private fun ServiceButton(text: String, tag: String, onClick: suspend () -> Unit) = OctoButton(
    text = text,
    modifier = Modifier.testTag("remote-access-$tag"),
    type = OctoButtonType.Special(background = ConnectedButtonColor, foreground = ConnectedWhite, stroke = DisconnectedTransparent, suppressShadow = true),
    filled = true,
    onClick = onClick,
)

/**
 * A URL typed for [core]; one it refuses shows its error.
 */
@Composable
private fun UrlInput(core: RemoteAccessBaseViewModelCore, tag: String) {
    // The text and error live only as long as this field is composed. Typing clears any error
    // shown.
    var url by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    OctoInputField(
        value = url,
        onValueChange = { url = it; error = null },
        modifier = Modifier.testTag("remote-access-$tag-url"),
        keyBoardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        hint = stringResource(R.string.configure_remote_acces___url_hint),
        error = error,
    )
    ServiceButton(stringResource(R.string.configure_remote_acces___save), "$tag-save") {
        // If setRemoteUrl returns normally, the error is cleared. An IllegalArgumentException
        // shows its message instead, and a null message shows no error. Other exceptions are not
        // caught here.
        error = try {
            core.setRemoteUrl(url)
            null
        } catch (e: IllegalArgumentException) {
            e.message
        }
    }
}
