/*
 * Renders one LazyColumn whose items depend on the current sign-in state. Stored printers,
 * discovered services and manual entries come first. Probe progress, probe errors, the access
 * request and its failure follow, and then success. User actions go to the controller, mostly as
 * moveToState with a new Probe state. The sheet for entering a URL by hand lives outside the list
 * and is shown while a backend type is chosen.
 */
package de.norlevo.baseui.compose.screens.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.framework.components.OctoListItem
import de.norlevo.baseui.compose.framework.components.OctoText
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.usecase.TestPrinterNetworkStackUseCase.Finding
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.viewmodels.SignInViewModelCore.State

/**
 * The sign-in: discovered and stored printers, the probe of a printer's URL, the access request
 * and, where that fails, the API key or access code typed by hand.
 */
@Composable
fun SignInScreen(state: State, controller: SignInController) {
    val backToDiscover = { controller.moveToState(State.Discover()) }
    // The chosen backend type is held at screen level, so the sheet stays open while the state
    // changes underneath it. Null means no sheet.
    val manualType = remember { mutableStateOf<BackendType?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("sign-in"),
        contentPadding = PaddingValues(OctoAppTheme.dimens.margin2),
        verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    ) {
        when (state) {
            State.Initial -> Unit
            is State.Splash -> signInSplashContent(state)
            is State.Discover -> discoverContent(state, controller) { manualType.value = it }
            is State.Probe -> when (val finding = state.finding) {
                // A null finding means the probe is still running. An unexpected issue shows its
                // message, falling back to the exception's class name and then to an empty string.
                // Any other finding is shown through its toString.
                null -> progress(getString("sign_in___probe___title", state.urlString))
                is Finding.UnexpectedIssue -> error(finding.exception.message ?: finding.exception::class.simpleName.orEmpty(), finding.step, backToDiscover)
                else -> progress(finding.toString())
            }

            is State.AccessRequest -> progress(getString("sign_in___access___title", state.type.label))
            is State.AccessRequestFailed -> item(key = "api_key") { Column {
                // The typed key is remembered inside the "api_key" item, so it is lost once the
                // state moves on and the item leaves the list.
                val key = remember { mutableStateOf("") }
                Text(getString("sign_in___access___failed", state.type.label), color = OctoAppTheme.colors.normalText)
                OctoInputField(
                    value = key.value,
                    onValueChange = { key.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("sign-in-api-key-input"),
                    label = getString("sign_in___access___api_key_hint"),
                )
                // The probe is repeated with the same URL, type, headers and reused instance id,
                // now carrying the trimmed key. Blank input keeps the button disabled.
                OctoButton(text = getString("sign_in___continue"), modifier = Modifier.testTag("sign-in-api-key-continue"), enabled = key.value.isNotBlank(), onClick = {
                    controller.moveToState(State.Probe(state.url.url.toString(), state.type, state.url.headers, key.value.trim(), state.reusedInstanceId))
                })
            } }

            is State.Success -> progress(getString("sign_in___success___title", state.config.label))
        }
    }

    manualType.value?.let { type ->
        SignInEnterUrlSheet(initialHeaders = emptyMap(), backendType = type, onDismissRequest = { manualType.value = null }) { url, headers ->
            manualType.value = null
            // The sheet is closed before probing. The probe uses the URL and headers the sheet
            // returned for the chosen type.
            controller.moveToState(State.Probe(urlString = url, type = type, headers = headers))
        }
    }
}

private fun LazyListScope.discoverContent(state: State.Discover, controller: SignInController, onManual: (BackendType) -> Unit) {
    // The prefixes keep keys unique across the three groups. LazyColumn rejects duplicate keys,
    // and a stored printer id could otherwise collide with a service URL or a type name.
    item(key = "title") { OctoText(getString("sign_in___discovery___title"), style = OctoAppTheme.typography.title) }
    items(state.configs, key = { "config_${it.id}" }) { config ->
        OctoListItem(
            onClick = { controller.activate(config) },
            onLongClick = { controller.delete(config.id) },
            title = { Text(config.label) },
            detail = { Text(config.webUrl.toString()) },
        )
    }
    // Discovered services are probed with their own URL and type, and with no headers.
    items(state.services, key = { "service_${it.webUrl}" }) { service ->
        OctoListItem(
            onClick = { controller.moveToState(State.Probe(urlString = service.webUrl, type = service.type, headers = null)) },
            title = { Text(service.label) },
            detail = { Text(service.detailLabel) },
        )
    }
    // Every backend type gets its own manual entry, which opens the URL sheet for that type.
    items(BackendType.entries, key = { "manual_$it" }) { type ->
        OctoListItem(
            onClick = { onManual(type) },
            title = { Text(getString("sign_in___discovery___connect_x_manually_title", type.label)) },
            detail = {},
            modifier = Modifier.testTag("sign-in-manual-$type"),
        )
    }
}

/**
 * All progress states share the "progress" key, so moving between them updates one item instead of
 * replacing it.
 */
private fun LazyListScope.progress(text: String) = item(key = "progress") { Column {
    OctoText(text, modifier = Modifier.testTag("sign-in-progress"), color = OctoAppTheme.colors.normalText)
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
} }

private fun LazyListScope.error(message: String, step: String, onBack: () -> Unit) = item(key = "error") {
    OctoErrorDisplay(
        title = AnnotatedString(getString("sign_in___probe___error_title", step)),
        text = AnnotatedString(message),
        modifier = Modifier.testTag("sign-in-error"),
        actionButtonLabel = getString("sign_in___probe___back"),
        onActionButtonTapped = onBack,
    )
}
