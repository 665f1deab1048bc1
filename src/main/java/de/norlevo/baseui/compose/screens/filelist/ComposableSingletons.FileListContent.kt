package de.norlevo.baseui.compose.screens.filelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$FileListContentKt` {
    /**
     * Shows the action bar with printing enabled and no per-item data.
     */
    internal val `lambda$1346994088`: @Composable LazyItemScope.() -> Unit = {
        FileActionsBar(
            print = true,
        )
    }
}
