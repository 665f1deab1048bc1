/*
 * Draws a menu row: an icon tinted by the style, a title with an optional description filling the
 * free width, an optional count badge and the caller's trailing content. A tap launches the
 * suspend action in the row's coroutine scope. The style and icon extensions map the shared menu
 * enums to colours and drawable resources.
 */
package de.norlevo.baseui.compose.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import kotlinx.coroutines.launch

/**
 * A menu entry: icon and title on the background of its style. A highlight count shows as a
 * badge; trailing holds what a kind of item adds on the right (switch, value, second button).
 */
@Composable
fun SimpleMenuItem(
    title: String,
    icon: Painter,
    style: MenuItemStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    enforceSingleLine: Boolean = true,
    highlightCount: Int = 0,
    description: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    action: suspend () -> Unit,
) {
    // Actions run in this scope, so an action still running is cancelled when the row leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Order matters here. clip comes before background and clickable, so the fill and the ripple
    // stay rounded. clickable sits outside the padding, so the whole row takes taps. alpha comes
    // after background, so a disabled row fades its content while the background keeps its colour,
    // and clickable(enabled = false) ignores taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OctoAppTheme.dimens.cornerRadiusSmall))
            .background(style.backgroundColor())
            .clickable(enabled = enabled) { scope.launch { action() } }
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = OctoAppTheme.dimens.margin12, vertical = OctoAppTheme.dimens.margin1),
        horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the icon uses the style's foreground colour; the title keeps its default text
        // colour.
        Icon(painter = icon, contentDescription = null, tint = style.foregroundColor(), modifier = Modifier.size(24.dp))
        // Weight 1 takes the width left over, which pushes the badge and trailing content to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            // Without enforceSingleLine the title wraps freely; with it, a long title ends in an
            // ellipsis.
            Text(
                text = title,
                style = OctoAppTheme.typography.subtitle,
                maxLines = if (enforceSingleLine) 1 else Int.MAX_VALUE,
                overflow = TextOverflow.Ellipsis,
            )
            if (description != null) {
                Text(text = description, style = OctoAppTheme.typography.labelSmall)
            }
        }
        // Zero or negative counts show no badge.
        if (highlightCount > 0) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(OctoAppTheme.colors.red, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The number is drawn as it is inside the fixed 20 dp circle.
                Text(text = highlightCount.toString(), color = OctoAppTheme.colors.textColoredBackground, style = OctoAppTheme.typography.labelSmall)
            }
        }
        // Trailing content comes last, after the badge.
        trailing()
    }
}

/**
 * Settings, Printer and OctoPrint use fixed colours, while Neutral and Support use theme colours.
 * The when has no else, so a new style needs a branch here and in foregroundColor.
 */
@Composable
internal fun MenuItemStyle.backgroundColor() = when (this) {
    MenuItemStyle.Settings -> Color(0x1F7B5EA7)
    MenuItemStyle.Printer -> Color(0x1F2E9E8F)
    MenuItemStyle.OctoPrint -> Color(0x1F1E6FB8)
    MenuItemStyle.Neutral -> OctoAppTheme.colors.inputBackground
    MenuItemStyle.Support -> OctoAppTheme.colors.menuStyleSupportBackground
}

/**
 * Used only for the icon tint in SimpleMenuItem.
 */
@Composable
internal fun MenuItemStyle.foregroundColor() = when (this) {
    MenuItemStyle.Settings -> Color(0xFF7B5EA7)
    MenuItemStyle.Printer -> Color(0xFF2E9E8F)
    MenuItemStyle.OctoPrint -> Color(0xFF1E6FB8)
    MenuItemStyle.Neutral -> OctoAppTheme.colors.normalText
    MenuItemStyle.Support -> OctoAppTheme.colors.orange
}

/**
 * painterResource needs a composition; drawableRes gives the bare resource id and can be used
 * outside one.
 */
@Composable
internal fun MenuIcon.painter() = painterResource(drawableRes())

/**
 * Maps each icon to one drawable. Like the style colours, the when is exhaustive, so every
 * MenuIcon value needs a drawable here.
 */
internal fun MenuIcon.drawableRes() = (
    when (this) {
        MenuIcon.Edit -> R.drawable.ic_round_edit_24
        MenuIcon.Delete -> R.drawable.ic_round_delete_24
        MenuIcon.Label -> R.drawable.ic_round_label_24
        MenuIcon.Manual -> R.drawable.ic_round_menu_book_24
        MenuIcon.Image -> R.drawable.ic_round_image_24
        MenuIcon.VideoCameraType -> R.drawable.ic_round_videocam_24
        MenuIcon.Plugins -> R.drawable.ic_round_extension_24
        MenuIcon.PluginsOff -> R.drawable.ic_round_extension_off_24
        MenuIcon.Send -> R.drawable.ic_round_send_24
        MenuIcon.Speed -> R.drawable.ic_round_speed_24
        MenuIcon.Move -> R.drawable.ic_round_open_with_24
        MenuIcon.ActionGeneric -> R.drawable.ic_round_touch_app_24
        MenuIcon.TimeInterval -> R.drawable.ic_round_timer_24
        MenuIcon.PostRoll -> R.drawable.ic_round_slow_motion_video_24
        MenuIcon.Stop -> R.drawable.ic_round_stop_24
        MenuIcon.CoolDown -> R.drawable.ic_round_ac_unit_24
        MenuIcon.Color -> R.drawable.ic_round_palette_24
        MenuIcon.Server -> R.drawable.ic_round_dns_24
        MenuIcon.Cloud -> R.drawable.ic_round_cloud_24
        MenuIcon.Notifications -> R.drawable.ic_round_notifications_24
        MenuIcon.TimeLeft -> R.drawable.ic_round_hourglass_24
        MenuIcon.Battery -> R.drawable.ic_round_battery_24
        MenuIcon.Settings -> R.drawable.ic_round_settings_24
        MenuIcon.Zero -> R.drawable.ic_round_exposure_zero_24
        MenuIcon.Block -> R.drawable.ic_round_block_24
    }
)
