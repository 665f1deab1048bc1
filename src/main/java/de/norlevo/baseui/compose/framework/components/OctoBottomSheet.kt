/*
 * Wraps the Material modal bottom sheet with the app's window background and its own drag handle,
 * and puts an animated title above the caller's content. The caller owns visibility: the sheet is
 * shown while it is in the composition, and onDismissRequest tells the caller to remove it.
 * OctoBottomSheetDragHandle is public and can be used on its own.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * A bottom sheet with the app's drag handle and an optional title above the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OctoBottomSheet(
    title: String?,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = ModalBottomSheet(
    onDismissRequest = onDismissRequest,
    containerColor = OctoAppTheme.colors.windowBackground,
    dragHandle = { OctoBottomSheetDragHandle() },
) {
    // The lambda's title is the state being animated, not the outer parameter. During a change the
    // old content keeps drawing the old title while the new one fades in, and this includes the
    // switch between null and a text.
    AnimatedContent(targetState = title) { title: String? ->
        // A null title draws nothing, not an empty Text.
        title?.let {
            // Both sides use margin2 and the top uses margin1, with no bottom padding.
            Text(
                text = it,
                style = OctoAppTheme.typography.title,
                color = OctoAppTheme.colors.darkText,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .padding(start = OctoAppTheme.dimens.margin2, top = OctoAppTheme.dimens.margin1, end = OctoAppTheme.dimens.margin2)
            )
        }
    }
    // The caller's content comes below the title, in the sheet's own column scope.
    content()
}

/**
 * A full-width area padded by margin1 above and below, with a centred 32 by 4 dp pill drawn in
 * lightGrey.
 */
@Composable
fun OctoBottomSheetDragHandle() = Box(modifier = Modifier.fillMaxWidth().padding(vertical = OctoAppTheme.dimens.margin1), contentAlignment = Alignment.Center) {
    Box(
        modifier = Modifier
            .size(width = 32.dp, height = 4.dp)
            .background(OctoAppTheme.colors.lightGrey, RoundedCornerShape(50))
    )
}
