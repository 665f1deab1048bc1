/*
 * Shows app-wide dialogs and snackbars and exposes them through a composition local, so a
 * coroutine can suspend until the user answers. DialogProviderHost keeps one pending dialog in
 * state and draws it. Each button or dismissal clears that state and emits a DialogResult on a
 * shared flow, which wakes the suspended show() call. Snackbars go through a mutex so that each
 * one is shown with its own accent type. The OctoDialog overloads reduce an HTML string, then an
 * AnnotatedString, to composable content for a material3 AlertDialog. OctoErrorDialog picks a
 * variant from the throwable's type.
 */
package de.norlevo.baseui.compose.framework.components

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.OctoAnalytics
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.exceptions.BrokenSetupException
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.ext.composeMessageStack
import de.norlevo.octoapp.base.ext.toHtml
import de.norlevo.octoapp.sharedcommon.exceptions.NetworkException
import de.norlevo.octoapp.sharedcommon.exceptions.RemoteServiceConnectionBrokenException
import io.github.aakira.napier.Napier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Log tag, used only by the Napier call in OctoErrorDialog.
 */
private const val TAG = "OctoErrorDialog"

/**
 * The default factory throws, so reading LocalDialogProvider from anywhere not wrapped in
 * DialogProviderHost fails during composition.
 */
val LocalDialogProvider = compositionLocalOf<DialogProvider> {
    throw IllegalStateException("No DialogProvider available")
}

@Composable
fun DialogProviderHost(
    content: @Composable () -> Unit
) {
    // The single dialog slot: null means no dialog is composed, and a non-null value is drawn at
    // the end of the host.
    val currentMessage = remember { mutableStateOf<DialogMessage?>(null) }
    // No replay and no buffer, so an emitted result reaches only a collector that is already
    // waiting. show() starts collecting before any button can be pressed, so its answer is not
    // lost.
    val resultFlow = remember { MutableSharedFlow<DialogResult>() }

    val snackbarHostState = remember { SnackbarHostState() }
    // Written under snackbarMutex just before showSnackbar and read by the SnackbarHost content to
    // choose the container color.
    val snackbarType = remember { mutableStateOf(SnackbarType.Neutral) }
    // Held for the whole showSnackbar call, which suspends until the snackbar is gone. Queued
    // callers therefore run in order, and snackbarType cannot change while a snackbar is visible.
    val snackbarMutex = remember { Mutex() }

    // sendResult is called from plain click callbacks, so it needs this composition-bound scope to
    // run the suspending emit.
    val scope = rememberCoroutineScope()

    // Closes the active dialog and hands the result to the waiting caller
    fun sendResult(result: DialogResult) {
        // Clearing the slot removes the dialog on the next composition, before the launched emit
        // resumes the waiting caller.
        currentMessage.value = null
        scope.launch { resultFlow.emit(result) }
    }

    CompositionLocalProvider(
        LocalDialogProvider provides remember {
            // Remembered without keys, so consumers get the same provider instance for the host's
            // whole lifetime. It captures only remembered state objects, which stay valid.
            object : DialogProvider {
                override suspend fun show(dialogMessage: DialogMessage): DialogResult {
                    currentMessage.value = dialogMessage
                    // Suspends until sendResult emits. The first value after this call began
                    // collecting becomes the return value.
                    return resultFlow.first()
                }

                override suspend fun show(snackbarMessage: SnackbarMessage): SnackbarResult {
                    // showSnackbar returns only once the snackbar is actioned or dismissed, so the
                    // lock spans the snackbar's full visibility.
                    val result = snackbarMutex.withLock {
                        snackbarType.value = snackbarMessage.type
                        snackbarHostState.showSnackbar(
                            message = snackbarMessage.message,
                            actionLabel = snackbarMessage.actionLabel,
                            withDismissAction = false,
                            duration = snackbarMessage.duration,
                        )
                    }

                    // Maps material3's result to the app's own enum. Every outcome other than
                    // ActionPerformed is reported as Dismissed.
                    return if (result == androidx.compose.material3.SnackbarResult.ActionPerformed) {
                        SnackbarResult.Actioned
                    } else SnackbarResult.Dismissed
                }
            }
        },
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            content()

            // Declared after content inside the Box, so snackbars overlay the screen at the top
            // center instead of being laid out beside it.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp)
            ) { data ->
                val snackbarAccentColor = when (remember(data) { snackbarType.value }) {
                    // remember(data) reads the type once per snackbar, so the color stays fixed
                    // for as long as that snackbar is shown.
                    SnackbarType.Neutral -> OctoAppTheme.colors.snackbarNeutral
                    SnackbarType.Positive -> OctoAppTheme.colors.snackbarPositive
                    SnackbarType.Negative -> OctoAppTheme.colors.snackbarNegative
                }

                Snackbar(
                    snackbarData = data,
                    shape = RoundedCornerShape(8.dp),
                    containerColor = snackbarAccentColor,
                    contentColor = OctoAppTheme.colors.textColoredBackground,
                    actionColor = OctoAppTheme.colors.textColoredBackground,
                )
            }
        }

        // The dialog is composed inside the provider but outside the Box. When the slot is null,
        // nothing is drawn.
        currentMessage.value.also { dialog ->
            when (dialog) {
                is DialogMessage.Confirmation -> OctoDialog(
                    title = dialog.title,
                    message = dialog.message,
                    positiveButton = dialog.positiveButton,
                    negativeButton = dialog.negativeButton,
                    neutralButton = dialog.neutralButton,
                    onPositive = remember(scope, resultFlow) { { sendResult(DialogResult.Confirmed) } },
                    onNegative = remember(scope, resultFlow) { { sendResult(DialogResult.Cancelled) } },
                    onNeutral = remember(scope, resultFlow) { { sendResult(DialogResult.Neutral) } },
                    onDismissRequest = remember(scope, resultFlow) { { sendResult(DialogResult.Dismissed) } }
                )

                is DialogMessage.Error -> {
                    // Each exit from the error dialog, including OK and Learn more, ends in
                    // onDismissRequest, so an error always returns DialogResult.Dismissed to the
                    // caller.
                    OctoErrorDialog(
                        throwable = dialog.throwable,
                        offerSupport = dialog.offerSupport,
                        onDismissRequest = remember(scope, resultFlow) { { sendResult(DialogResult.Dismissed) } }
                    )
                }

                // An empty branch: with no pending message, the host composes no dialog.
                null -> null
            }
        }
    }
}

/**
 * Treats message as HTML. It converts it with toHtml().asAnnotatedString() and delegates to the
 * AnnotatedString overload with the same buttons and handlers.
 */
@Composable
fun OctoDialog(
    title: String?,
    message: String,
    positiveButton: String = stringResource(id = android.R.string.ok),
    negativeButton: String? = null,
    neutralButton: String? = null,
    onPositive: suspend () -> Unit = {},
    onNegative: suspend () -> Unit = {},
    onNeutral: () -> Unit = {},
    onDismissRequest: () -> Unit,
) = OctoDialog(
    title,
    message.toHtml().asAnnotatedString(),
    positiveButton,
    negativeButton,
    neutralButton,
    onPositive,
    onNegative,
    onNeutral,
    onDismissRequest
)

/**
 * Wraps the annotated message in a Text styled with the theme's normal text color and base
 * typography, and passes it as the content of the base OctoDialog.
 */
@Composable
fun OctoDialog(
    title: String?,
    message: AnnotatedString,
    positiveButton: String = stringResource(id = android.R.string.ok),
    negativeButton: String? = null,
    neutralButton: String? = null,
    onPositive: suspend () -> Unit = {},
    onNegative: suspend () -> Unit = {},
    onNeutral: () -> Unit = {},
    onDismissRequest: () -> Unit,
) = OctoDialog(
    title = title,
    content = {
        Text(
            text = message,
            color = OctoAppTheme.colors.normalText,
            style = OctoAppTheme.typography.base,
        )
    },
    positiveButton = positiveButton,
    negativeButton = negativeButton,
    neutralButton = neutralButton,
    onPositive = onPositive,
    onNegative = onNegative,
    onNeutral = onNeutral,
    onDismissRequest = onDismissRequest
)

/**
 * Shows a throwable to the user. A plain cancellation is dismissed at once. A BrokenSetupException
 * gets a Continue prompt that opens repair links. Any other error shows its composed message, with
 * either a Learn more link or a Show details switch to the full message stack.
 */
@Composable
fun OctoErrorDialog(
    throwable: Throwable,
    offerSupport: Boolean = true,
    onDismissRequest: () -> Unit,
) {
    // Cancellations, whether direct or as the immediate cause, are not treated as errors.
    // TimeoutCancellationException is a CancellationException subclass and is excluded here so
    // that timeouts are still shown. For example, a cancelled job's exception is skipped, while a
    // withTimeout expiry is displayed. Only one cause level is checked.
    if (
        (throwable is CancellationException && throwable !is TimeoutCancellationException) ||
        (throwable.cause is CancellationException && throwable.cause !is TimeoutCancellationException)
    ) {
        // Under DialogProviderHost this clears the slot and emits Dismissed without anything being
        // drawn or logged.
        onDismissRequest()
        return
    }

    // Keyed on the throwable, so the error is logged once per distinct throwable rather than on
    // every recomposition. The returned true is not used.
    remember(throwable) {
        Napier.e(tag = TAG, message = "Failed", throwable = throwable)
        true
    }

    // Remembered without a key, so it decides between the summary and the details dialog across
    // recompositions.
    val showDetails = remember { mutableStateOf(false) }
    if (showDetails.value) {
        OctoErrorDetailsDialog(
            throwable = throwable,
            offerSupport = offerSupport,
            onDismissRequest = remember(onDismissRequest) {
                {
                    // Resetting the flag first means a later dialog from this same composable
                    // starts at the summary again.
                    showDetails.value = false
                    onDismissRequest()
                }
            }
        )
    } else if (throwable is BrokenSetupException) {
        // A broken setup shows only the exception's user message and a single Continue button.
        // OctoDialog calls onDismissRequest after the positive handler finishes.
        OctoDialog(
            title = null,
            message = throwable.userMessage.toHtml().asAnnotatedString(),
            positiveButton = stringResource(id = R.string.sign_in___continue),
            onPositive = remember(throwable) {
                {
                    // Both checks run independently, so one tap can open the repair URI and also
                    // the remote-access configuration URI.
                    if (throwable.needsRepair) {
                        Uri.parse(
                            UriLibrary.getFixOctoPrintConnectionUri(
                                throwable.instance.webUrl,
                                throwable.instance.id
                            ).toString()
                        ).open()
                    }

                    if (throwable.cause is RemoteServiceConnectionBrokenException) {
                        Uri.parse(UriLibrary.getConfigureRemoteAccessUri().toString()).open()
                    }
                }
            },
            onDismissRequest = onDismissRequest
        )
    } else {
        // Only a NetworkException that carries a link gets a Learn more button. Any other
        // throwable yields null here.
        val learnMoreLink = (throwable as? NetworkException)?.learnMoreLink

        // Exactly one secondary action is offered: Learn more as the negative button when a link
        // exists, or else Show details as the neutral button, which does not close the dialog.
        OctoDialog(
            title = null,
            message = throwable.composeErrorMessage().toString(),
            positiveButton = stringResource(id = android.R.string.ok),
            negativeButton = if (learnMoreLink != null) stringResource(id = R.string.learn_more) else null,
            neutralButton = if (learnMoreLink == null) stringResource(R.string.show_details) else null,
            onNegative = remember(learnMoreLink) { { learnMoreLink?.let { Uri.parse(it)?.open() } } },
            onNeutral = remember { { showDetails.value = true } },
            onDismissRequest = onDismissRequest
        )
    }
}

/**
 * Shows the full message stack as plain text, without HTML conversion. A Get support button is
 * added only when offerSupport is true.
 */
@Composable
private fun OctoErrorDetailsDialog(
    throwable: Throwable,
    offerSupport: Boolean,
    onDismissRequest: () -> Unit,
) = OctoDialog(
    title = null,
    message = AnnotatedString(throwable.composeMessageStack().toString()),
    positiveButton = stringResource(id = android.R.string.ok),
    negativeButton = if (offerSupport) stringResource(id = R.string.get_support) else null,
    onNegative = remember {
        {
            // The analytics event is logged before the help URI opens. The base OctoDialog then
            // runs onDismissRequest.
            OctoAnalytics.logEvent(OctoAnalytics.Event.SupportFromErrorDetails)
            Uri.parse(UriLibrary.getHelpUri().toString()).open()
        }
    },
    onDismissRequest = onDismissRequest
)


/**
 * Maps the buttons onto a material3 AlertDialog. The positive and negative buttons run their
 * handler and then onDismissRequest, while the neutral button only runs its handler.
 */
@Composable
fun OctoDialog(
    title: String?,
    content: @Composable () -> Unit,
    positiveButton: String,
    negativeButton: String?,
    neutralButton: String? = null,
    onPositive: suspend () -> Unit,
    onNegative: suspend () -> Unit,
    onNeutral: () -> Unit = {},
    onDismissRequest: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismissRequest,
    confirmButton = {
        OctoButton(
            text = positiveButton,
            type = OctoButtonType.Primary,
            small = true,
            onClick = remember(onPositive, onDismissRequest) {
                {
                    // onPositive is a suspend function, so the dismissal waits until the handler
                    // completes.
                    onPositive()
                    onDismissRequest()
                }
            }
        )
    },
    dismissButton = if (negativeButton != null || neutralButton != null) {
        {
            // The dismiss slot gets this Row only when a neutral or negative label exists, and it
            // places the neutral button first.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)
            ) {
                // The neutral button never calls onDismissRequest, which lets OctoErrorDialog swap
                // to the details view without closing.
                neutralButton?.let {
                    OctoButton(
                        text = it,
                        type = OctoButtonType.Link,
                        small = true,
                        onClick = remember(onNeutral) { { onNeutral() } }
                    )
                }
                negativeButton?.let {
                    OctoButton(
                        text = it,
                        type = OctoButtonType.Link,
                        small = true,
                        onClick = remember(onNegative, onDismissRequest) {
                            {
                                onNegative()
                                onDismissRequest()
                            }
                        }
                    )
                }
            }
        }
    } else null,
    title = title?.let {
        {
            // The title slot is passed only for a non-null title. With a null title, AlertDialog
            // renders no title area.
            Text(
                text = it,
                color = OctoAppTheme.colors.darkText,
                style = OctoAppTheme.typography.title,
            )
        }
    },
    text = content,
    containerColor = OctoAppTheme.colors.windowBackground
)
