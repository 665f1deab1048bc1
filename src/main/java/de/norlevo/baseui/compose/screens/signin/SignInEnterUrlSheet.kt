/*
 * A Compose bottom sheet where the user types a printer address by hand, with optional custom HTTP
 * headers, and then either continues through onContinueWithUrl or sees one of three dialogs. The
 * typed text, the header editor and one flag per dialog live in remembered state inside the sheet.
 * validate() reads that state, picks exactly one outcome and sets the matching flag, and the
 * dialogs at the bottom render from those flags. The input's focus callback closes the sheet when
 * focus leaves the field while no dialog flag is set, so the flags also stop the sheet from
 * closing while a dialog takes focus.
 */
package de.norlevo.baseui.compose.screens.signin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoBottomSheet
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoDialog
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.menu.MenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.ext.toHtml
import de.norlevo.octoapp.base.utils.urlFromStringInput
import de.norlevo.octoapp.menu.config.EditHttpHeaderMenu
import de.norlevo.octoapp.sharedcommon.http.framework.toUrlOrNull
import de.norlevo.octoapp.sharedcommon.url.isOctoEverywhereUrl
import de.norlevo.octoapp.sharedcommon.url.isSharedOctoEverywhereUrl
import io.ktor.http.URLProtocol
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * The title defaults to backendType.label and is formatted into the sheet title string. A
 * non-empty initialHeaders map starts with the header editor expanded.
 */
@Composable
fun SignInEnterUrlSheet(
    initialInput: String = "",
    initialHeaders: Map<String, String>,
    backendType: BackendType,
    title: String = backendType.label,
    onDismissRequest: () -> Unit,
    onContinueWithUrl: (url: String, customHeaders: Map<String, String>) -> Unit
) {
    OctoBottomSheet(title = stringResource(R.string.sign_in___discovery___connect_x_manually_title, title), onDismissRequest = onDismissRequest) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // This when is used as a value, so it must cover every BackendType. Adding a backend
            // type means adding a branch here and in the placeholder when further down.
            val hintText = when (backendType) {
                BackendType.OctoPrint -> stringResource(R.string.sign_in___discovery___hint_octoprint)
                BackendType.Moonraker -> stringResource(R.string.sign_in___discovery___hint_klipper)
                BackendType.Centauri, BackendType.Centauri2 -> stringResource(R.string.sign_in___discovery___hint_elegoo)
                BackendType.Bambu -> stringResource(R.string.sign_in___discovery___hint_bambulab)
            }

            // The hint resource is parsed as HTML and turned into an AnnotatedString, so markup in
            // the string shows as styling rather than raw tags.
            Text(
                text = hintText.toHtml().asAnnotatedString(),
                color = OctoAppTheme.colors.normalText,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = OctoAppTheme.dimens.margin3),
                style = OctoAppTheme.typography.base,
            )

            // These three are keyed on their initial values, so a new initialHeaders or
            // initialInput resets the editor, the expanded flag or the text. The flags below have
            // no key and survive such changes.
            val addHeaders = remember(initialHeaders) { mutableStateOf(EditHttpHeaderMenu(initialHeaders, "")) }
            val showAdditionalHeaders = remember(initialHeaders) { mutableStateOf(initialHeaders.isNotEmpty()) }
            val input = remember(initialInput) { mutableStateOf(initialInput) }
            // This is tri-state: null means no warning dialog, while true or false carries
            // isSharedOctoEverywhereUrl through to the dialog message.
            val showOctoEverywhereWarning = remember { mutableStateOf<Boolean?>(null) }
            val showHttpsTriggered = remember { mutableStateOf(false) }
            val showErrorTriggered = remember { mutableStateOf(false) }
            // This records whether the field has actually held focus, so a focus-lost event that
            // arrives before it was ever focused does not close the sheet.
            val inputFocused = remember { mutableStateOf(value = false) }
            val inputFocusRequester = remember { FocusRequester() }

            fun validate() {
                val url = urlFromStringInput(
                    input = input.value,
                    type = backendType
                )?.toUrlOrNull()

                if (url != null && url.isOctoEverywhereUrl()) {
                    showOctoEverywhereWarning.value = url.isSharedOctoEverywhereUrl
                } else if (url?.protocolOrNull == URLProtocol.HTTPS) {
                    showHttpsTriggered.value = true
                } else if (url != null && input.value.isNotBlank() && (input.value.contains("localhost") || url.host != "localhost")) {
                    // This path passes the parsed url.toString(), while the dialogs' ignore
                    // buttons pass the raw input.value.
                    onContinueWithUrl(url.toString(), addHeaders.value.headers)
                } else {
                    showErrorTriggered.value = true
                }
            }

            // Runs once when the sheet enters composition. It waits 0.2 seconds before requesting
            // focus, and that focus event then sets inputFocused through the callback below.
            LaunchedEffect(Unit) {
                delay(0.2.toDuration(DurationUnit.SECONDS))
                inputFocusRequester.requestFocus()
            }

            OctoInputField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier
                    .testTag("sign-in-manual-input")
                    .focusRequester(inputFocusRequester)
                    .onFocusChanged {
                        // Dismiss when focus leaves the input while no dialog is shown
                        if (it.hasFocus) {
                            inputFocused.value = true
                        } else if (inputFocused.value && showOctoEverywhereWarning.value == null && !showHttpsTriggered.value && !showErrorTriggered.value) {
                            // Opening any dialog moves focus off the field. Because validate()
                            // sets a flag first, that focus loss lands in the else branch instead
                            // of closing the sheet.
                            onDismissRequest()
                        } else {
                            // After a dialog closes, the field is not refocused here, so the sheet
                            // stays open until the field gains focus and then loses it again.
                            inputFocused.value = false
                        }
                    },
                keyBoardOptions = KeyboardOptions(imeAction = ImeAction.Go, keyboardType = KeyboardType.Uri),
                keyboardActions = KeyboardActions(onGo = { validate() }),
                hint = stringResource(R.string.sign_in___discover___web_url_hint_active),
                trailing = if (backendType == BackendType.Bambu || showAdditionalHeaders.value) null else {
                    {
                        // The header button is hidden for Bambu and once the editor is visible.
                        // After that, only the editor's close callback collapses it again.
                        OctoIconButton(
                            painter = painterResource(R.drawable.ic_round_code_24),
                            contentDescription = null,
                            onClick = { showAdditionalHeaders.value = true },
                        )
                    }
                },
                placeholder = when (backendType) {
                    BackendType.OctoPrint,
                    BackendType.Moonraker -> "http://my-printer"

                    BackendType.Centauri -> "http://192.168.x.x"
                    BackendType.Centauri2, BackendType.Bambu -> "192.168.x.x"
                },
                label = stringResource(R.string.sign_in___discover___web_url_hint_active),
            )

            // The last lambda hides the editor. This file does not clear addHeaders when that
            // happens, so headers entered earlier are still passed on continue.
            AnimatedVisibility(visible = showAdditionalHeaders.value) {
                MenuHost(
                    Modifier.padding(top = OctoAppTheme.dimens.margin12),
                    addHeaders.value,
                    MenuId.Other,
                    0.dp,
                    {},
                    { showAdditionalHeaders.value = false },
                )
            }

            // The button is enabled for any non-empty text. Input made only of whitespace is still
            // rejected in validate() by the isNotBlank check.
            OctoButton(
                text = stringResource(R.string.sign_in___continue),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("sign-in-continue-button")
                    .padding(top = OctoAppTheme.dimens.margin2),
                onClick = { validate() },
                enabled = input.value.isNotEmpty(),
            )

            // The shared-connection addition is appended only when the flag is false. The ignore
            // button continues with the unparsed input.value, and dismissing resets the flag to
            // null.
            if (showOctoEverywhereWarning.value != null) {
                OctoDialog(
                    title = null,
                    message = stringResource(R.string.sign_in___discovery___octoeverywhere_error_message) +
                            if (showOctoEverywhereWarning.value == true) "" else
                                stringResource(R.string.sign_in___discovery___octoeverywhere_error_message_addition_shared_connection),
                    positiveButton = stringResource(R.string.sign_in___discovery___octoeverywhere_error_comply),
                    negativeButton = stringResource(R.string.sign_in___discovery___octoeverywhere_error_ignore),
                    onPositive = { },
                    onNegative = {
                        onContinueWithUrl(input.value, addHeaders.value.headers)
                    },
                    onDismissRequest = {
                        showOctoEverywhereWarning.value = null
                    },
                )
            }

            if (showHttpsTriggered.value) {
                OctoDialog(
                    title = null,
                    message = stringResource(R.string.sign_in___discovery___https_error_message),
                    positiveButton = stringResource(R.string.sign_in___discovery___https_error_comply),
                    negativeButton = stringResource(R.string.sign_in___discovery___https_error_ignore),
                    onPositive = {
                        input.value = "http://" + input.value.removePrefix("https://")
                        showHttpsTriggered.value = false
                    },
                    onNegative = {
                        onContinueWithUrl(input.value, addHeaders.value.headers)
                    },
                    onDismissRequest = {
                        showHttpsTriggered.value = false
                    },
                )
            }

            // This dialog offers only dismissal, and clearing the flag lets a later failed
            // validation show it again.
            if (showErrorTriggered.value) {
                OctoDialog(
                    title = null,
                    message = stringResource(R.string.sign_in___discovery___error_invalid_url),
                    onDismissRequest = { showErrorTriggered.value = false }
                )
            }
        }
    }
}
