package de.norlevo.baseui.common.controls

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsBottomPadding
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.engine.models.event.Message

/**
 * The buttons below the controls: the main menu, and for the print (as [current] tells) pause or
 * resume, cancel and the emergency stop, or the temperature presets (while idle) and printing the
 * last file again. With swipe confirmations on, a print action runs only after the swipe.
 */
@Composable
fun ControlsBottomBar(state: ControlsBottomBarState, current: Message.Current?) = ControlsBottomBarSwipeConfirmation {
    val flags = current?.state?.flags
    Row(
        // At the bottom of the confirmation's box, where the track comes up
        modifier = Modifier
            .heightIn(min = 200.dp)
            .wrapContentHeight(Alignment.Bottom)
            .fillMaxWidth()
            .background(OctoAppTheme.colors.windowBackground)
            .octoAppInsetsBottomPadding()
            .padding(OctoAppTheme.dimens.margin1),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        BottomBarButton(R.drawable.ic_round_menu_24, R.string.bottom_bar___main_menu, false, ShowMainMenuAction(state))
        if (flags?.isPrinting() == true) {
            if (state.emergencyStopShown) {
                BottomBarButton(R.drawable.ic_round_warning_amber_24, R.string.bottom_bar___swipe_to_emergency_stop, state.swipeConfirmations, EmergencyStopAction(state), OctoAppTheme.colors.red)
            }
            BottomBarButton(
                if (flags.paused) R.drawable.ic_round_play_arrow_24 else R.drawable.ic_round_pause_24,
                if (flags.paused) R.string.bottom_bar___swipe_to_resume else R.string.bottom_bar___swipe_to_pause,
                state.swipeConfirmations,
                TogglePausePrintAction(state),
            )
            BottomBarButton(R.drawable.ic_round_stop_24, R.string.bottom_bar___swipe_to_cancel, state.swipeConfirmations, CancelPrintAction(state))
        } else {
            if (flags?.operational == true) {
                BottomBarButton(R.drawable.ic_round_thermostat_24, R.string.bottom_bar___temperature_presets, false, ShowTemperaturePresetsAction(state))
            }
            if (current?.job?.file != null) {
                BottomBarButton(R.drawable.ic_round_print_24, R.string.bottom_bar___swipe_to_start_print, state.swipeConfirmations, StartPrintingAction(state))
            }
        }
    }
}

@Composable
private fun SwipeConfirmationScope.BottomBarButton(
    @DrawableRes icon: Int,
    @StringRes description: Int,
    confirm: Boolean,
    action: () -> Unit,
    color: Color = OctoAppTheme.colors.accent,
) {
    val centerInWindow = remember { mutableStateOf(Offset.Unspecified) }
    // A button in the right half slides its thumb to the left
    val direction = remember { mutableStateOf(LayoutDirection.Ltr) }
    Icon(
        painter = painterResource(icon),
        contentDescription = stringResource(description),
        tint = color,
        modifier = Modifier
            .onGloballyPositioned {
                centerInWindow.value = it.boundsInWindow().center
                direction.value = if (centerInWindow.value.x > it.findRootCoordinates().size.width / 2) LayoutDirection.Rtl else LayoutDirection.Ltr
            }
            .then(
                if (confirm) {
                    // Made when a finger first comes down, so with the laid-out direction; the keys keep it across
                    // status updates (each makes a new action), as a new handler would end a swipe in progress
                    Modifier.pointerInput(icon, description) {
                        SwipeConfirmationGestureHandler(this@BottomBarButton, icon, description, direction.value, color, action, centerInWindow).run { invoke() }
                    }
                } else {
                    Modifier.clickable(onClick = action)
                }
            )
            .size(48.dp)
            .padding(OctoAppTheme.dimens.margin12),
    )
}
