/*
 * Composes the ready-to-paste bar inside a constraint layout scope: a text column with the item's
 * display name and an optional cross-printer indicator, plus trailing buttons. Each invocation
 * records a composition, resets the scope and rebuilds its constraints. After composition it
 * snapshots the container into a raw constraint set. That set either seeds the start and end sets
 * or is sent through the channel for a later transition.
 */
package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.style.TextOverflow
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.RawConstraintSet

import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.viewmodels.FileActionsViewModelCore

import kotlinx.coroutines.channels.Channel

internal class PasteStateConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val startSet: MutableState<RawConstraintSet?>,
    private val endSet: MutableState<RawConstraintSet?>,
    private val controller: FileActionsController,
    private val state: FileActionsViewModelCore.State.ReadyToPaste,
) {
    @Composable
    operator fun invoke() {
        // This is written on every composition, so the tracker state is touched whenever this
        // content composes.
        contentTracker.value = Unit
        // Only an unknown source is changed to Content; any source already recorded is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        with(scope) {
            // Clears the previous composition's constraints so the refs below are created and
            // linked afresh.
            reset()
            val (text, buttons) = createRefs()
            val modifier = Modifier
                .padding(vertical = OctoAppTheme.dimens.margin12)
                .padding(end = OctoAppTheme.dimens.margin1)
            Column(
                modifier = modifier.constrainAs(text) {
                    centerVerticallyTo(parent)
                    start.linkTo(parent.start)
                    end.linkTo(buttons.start)
                    // The column fills the space between the parent start and the buttons, so long
                    // names wrap to two lines and then ellipsize instead of running under the
                    // buttons.
                    width = Dimension.fillToConstraints
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    style = OctoAppTheme.typography.label,
                    text = state.display,
                    color = OctoAppTheme.colors.textColoredBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The indicator shows when the item came from a different instance than the active
                // path. With no active path the right side is null, so a non-null instanceId also
                // shows it.
                AnimatedVisibility(visible = state.instanceId != controller.activePath?.instanceId) {
                    // Missing configurations give empty labels rather than hiding the indicator.
                    RemoteCopyIndicator(source = controller.sourceConfig?.label.orEmpty(), target = controller.destinationConfig?.label.orEmpty())
                }
            }
            Buttons(
                modifier = Modifier.padding(end = OctoAppTheme.dimens.margin1).constrainAs(buttons) {
                    end.linkTo(parent.end)
                    centerVerticallyTo(parent)
                },
                controller = controller,
            )
        }

        // The first composition seeds both sets, later ones are handed to the channel
        SideEffect {
            // Wraps a clone of the scope's container, not the container itself, which the next
            // composition resets and refills.
            val set = RawConstraintSet(scope.containerObject.clone())
            // Both sets being non-null means seeding already happened. trySend never suspends and
            // its result is ignored, so a full or closed channel drops this set.
            if (startSet.value != null && endSet.value != null) {
                channel.trySend(set)
            } else {
                startSet.value = set
                // The end set starts equal to the start set, so both begin from the same
                // constraints.
                endSet.value = startSet.value
            }
        }
    }
}
