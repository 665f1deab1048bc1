/*
 * Renders a FlowState as a loading spinner, an error panel with a details dialog, or ready content
 * that switches to an empty placeholder when a predicate holds. The text overload wraps its string
 * in themed Text and forwards to the full overload with pull to refresh turned off. The full
 * overload copies each incoming state into a remembered uiState from a LaunchedEffect, so what is
 * drawn can lag the argument, and that copy drives a Crossfade. Pull to refresh runs onRetry in a
 * composition-scoped coroutine and keeps a refreshing flag that both the gesture modifier and the
 * indicator read.
 */
package de.norlevo.baseui.compose.framework.layout

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoErrorDialog
import de.norlevo.baseui.compose.framework.components.OctoErrorDisplay
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.octoapp.base.ext.composeErrorMessage
import de.norlevo.octoapp.base.utils.FlowState
import kotlinx.coroutines.launch

/**
 * Shows emptyText centered with themed margins as the empty placeholder; callers of this overload
 * never get pull to refresh.
 */
@Composable
fun <T> StateBox(
    state: FlowState<T>,
    modifier: Modifier = Modifier,
    onRetry: (suspend () -> Unit)? = null,
    isEmpty: (T) -> Boolean,
    emptyText: String,
    content: @Composable (T) -> Unit,
) = StateBox(
    state = state,
    modifier = modifier,
    onRetry = onRetry,
    enablePullToRefresh = false,
    isEmpty = isEmpty,
    emptyContent = {
        Text(
            text = emptyText,
            style = OctoAppTheme.typography.subtitle,
            color = OctoAppTheme.colors.darkText,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin5),
        )
    },
    content = content,
)

@Composable
fun <T> StateBox(
    state: FlowState<T>,
    modifier: Modifier = Modifier,
    onRetry: (suspend () -> Unit)? = null,
    enablePullToRefresh: Boolean = true,
    isEmpty: (T) -> Boolean,
    emptyContent: @Composable () -> Unit,
    content: @Composable (T) -> Unit,
) {
    // Displayed state: starts as the first argument and afterwards changes only through the effect
    // below.
    val uiState = remember { mutableStateOf<FlowState<T>>(state) }
    val hideOnError = remember { mutableStateOf(false) }
    val errorDialog = remember { mutableStateOf<Throwable?>(null) }
    // Reruns whenever a state that is not equal to the previous one arrives. Example: with Error
    // on screen, a new Loading leaves uiState at Error, so the panel stays instead of flashing a
    // spinner, until the next Ready or Error replaces it.
    LaunchedEffect(state) {
        hideOnError.value = false
        when (state) {
            // Keep the error on screen while a retry is loading
            is FlowState.Loading -> if (uiState.value is FlowState.Error) {
                hideOnError.value = true
            } else {
                uiState.value = state
            }
            is FlowState.Error -> uiState.value = state
            is FlowState.Ready -> uiState.value = state
        }
    }

    // While a throwable is stored the dialog is shown; dismissing it clears the value, and the
    // error panel's details action sets it.
    errorDialog.value?.let {
        OctoErrorDialog(throwable = it) {
            errorDialog.value = null
        }
    }

    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val pullRefreshState = rememberPullToRefreshState()
    // Without pull to refresh this is a plain Modifier; with it, the gesture stays disabled while
    // onRetry is null.
    val pullRefreshModifier = when {
        enablePullToRefresh -> Modifier.pullToRefresh(
            isRefreshing = refreshing.value,
            state = pullRefreshState,
            enabled = onRetry != null
        ) {
            // Returning early lets onRetry be called as non-null inside the coroutine.
            if (onRetry == null) return@pullToRefresh
            // Tied to this composable's scope, so leaving composition cancels the retry;
            // invokeOnCompletion resets refreshing after success, failure and cancellation alike.
            scope.launch {
                refreshing.value = true
                onRetry()
            }.invokeOnCompletion { refreshing.value = false }
        }
        else -> Modifier
    }

    // The pull modifier comes after fillMaxSize, so the whole box area accepts the gesture.
    Box(modifier.fillMaxSize().then(pullRefreshModifier), contentAlignment = Alignment.TopCenter) {
        // Fades whenever uiState gets a value not equal to the last one, including one Ready
        // replacing another.
        Crossfade(targetState = uiState.value) { stateContent ->
            when (stateContent) {
                is FlowState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.padding(OctoAppTheme.dimens.margin5)
                )

                is FlowState.Error -> OctoErrorDisplay(
                    title = stateContent.throwable.composeErrorMessage().asAnnotatedString(),
                    text = null,
                    actionButtonLabel = stringResource(R.string.show_details),
                    onActionButtonTapped = remember(stateContent) {
                        // Remembered per error state so the details action keeps one instance
                        // across recompositions; invoking it opens the dialog above. Retrying is
                        // by pull to refresh.
                        suspend {
                            errorDialog.value = stateContent.throwable
                        }
                    },
                    modifier = Modifier
                        .padding(top = OctoAppTheme.dimens.margin5)
                        .padding(horizontal = OctoAppTheme.dimens.margin2)
                )

                is FlowState.Ready -> Crossfade(targetState = isEmpty(stateContent.data)) { empty ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // The inner Crossfade is keyed only on the empty flag, so new non-empty
                        // data swaps in without a fade, while crossing between empty and non-empty
                        // does fade.
                        when {
                            empty -> emptyContent()
                            else -> content(stateContent.data)
                        }
                    }
                }
            }
        }

        // Drawn after the content so the indicator sits on top of it at the top center.
        if (enablePullToRefresh) {
            PullToRefreshDefaults.Indicator(
                state = pullRefreshState,
                isRefreshing = refreshing.value,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
