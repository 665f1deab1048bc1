/*
 * Shows a 24 dp tinted icon in a Material IconButton and runs the suspending onClick in a
 * coroutine owned by the composition.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.theme.OctoAppTheme
import kotlinx.coroutines.launch

@Composable
fun OctoIconButton(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    iconColor: Color = OctoAppTheme.colors.accent,
    enabled: Boolean = true,
    onClick: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each tap starts its own coroutine. Unlike OctoButton there is no loading state, so taps
    // while an action runs start another one, and leaving the composition cancels them all.
    IconButton(onClick = { scope.launch { onClick() } }, modifier = modifier, enabled = enabled) {
        Icon(painter = painter, contentDescription = contentDescription, tint = iconColor, modifier = Modifier.size(24.dp))
    }
}
