package de.norlevo.baseui.compose.framework.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import de.norlevo.baseui.compose.theme.OctoAppTheme

object `ComposableSingletons$OctoBottomSheetKt` {
    internal val `lambda$1638427674`: @Composable () -> Unit = { OctoBottomSheetDragHandle() }

    /**
     * A null title draws nothing, not an empty Text.
     */
    internal val `lambda$934082728`: @Composable (AnimatedContentScope.(String?) -> Unit) = { title: String? ->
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
}
