/*
 * Pairs a visible flag held by Compose with a small handle. Calling show() sets the flag, and
 * while it is true the composable from rememberMenuSheetState draws the sheet with a MenuHost
 * inside. Dismissing either the sheet or the menu clears the flag. The handle is remembered, so it
 * stays the same object across recompositions.
 */
package de.norlevo.baseui.compose.framework.helpers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import de.norlevo.baseui.compose.framework.components.OctoBottomSheet
import de.norlevo.baseui.compose.menu.MenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.menu.Menu
import kotlinx.coroutines.launch

/**
 * A menu shown in a sheet on show(); the result of closing it goes to onSelectCallback.
 */
class MenuSheetState internal constructor(private val visible: androidx.compose.runtime.MutableState<Boolean>) {
    fun show() {
        visible.value = true
    }
}

@Composable
fun rememberMenuSheetState(
    onSelectCallback: suspend (String?) -> Unit = {},
    menuBuilder: () -> Menu,
): MenuSheetState {
    val visible = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    if (visible.value) {
        OctoBottomSheet(title = null, onDismissRequest = { visible.value = false }) {
            // The menu is remembered inside the visible branch, so it is built on each showing and
            // dropped when the sheet closes. Results run onSelectCallback in this composition's
            // scope.
            MenuHost(
                modifier = Modifier,
                menu = remember { menuBuilder() },
                menuId = MenuId.Other,
                horizontalMargin = OctoAppTheme.dimens.margin2,
                onResult = { scope.launch { onSelectCallback(it) } },
                onDismiss = { visible.value = false },
            )
        }
    }
    return remember { MenuSheetState(visible) }
}
