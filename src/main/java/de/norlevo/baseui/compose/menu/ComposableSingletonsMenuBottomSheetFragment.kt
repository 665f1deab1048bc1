package de.norlevo.baseui.compose.menu

import androidx.compose.runtime.Composable

import de.norlevo.baseui.compose.framework.components.OctoBottomSheetDragHandle

@Suppress("FunctionName")
object `ComposableSingletons$MenuBottomSheetFragmentKt` {
    /**
     * Held in an object, so every use shares one lambda instance.
     */
    internal val `lambda$923124770`: @Composable () -> Unit = {
        OctoBottomSheetDragHandle()
    }
}
