/*
 * Shows the current printer's pinned menu items as a flowing row of buttons. A view model for each
 * printer exposes the core's items as a StateFlow that starts empty. Core errors show in their own
 * dialog, even while there are no items. Each item is drawn through MenuItemView, which supplies
 * whether a toggle is on and the item's click action. The button hands that action to the core's
 * execute rather than running it directly.
 */
package de.norlevo.baseui.compose.controls.quickaccess

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.controls.ControlsScaffold
import de.norlevo.baseui.compose.controls.EditState
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoPinneableButton
import de.norlevo.baseui.compose.framework.layout.AnimatedFlowRow
import de.norlevo.baseui.compose.framework.locals.LocalOctoPrint
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.menu.MenuItemView
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.controls.ControlsErrorDialog
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.viewmodels.QuickAccessControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/**
 * The menu items pinned for the printer's state, each a button. Hidden while none is pinned.
 */
@Composable
fun QuickAccessControls(editState: EditState) {
    val factory = QuickAccessControlsViewModel.Factory(LocalOctoPrint.current.id)
    val viewModel = viewModel<QuickAccessControlsViewModel>(key = factory.id, factory = factory)
    val items by viewModel.items.collectAsState()
    val host = LocalAndroidMenuHost.current
    // This sits before the early return, so errors still show while the card is hidden.
    ControlsErrorDialog(viewModel.core.errors)
    // An empty list hides the card, including the empty start value before the core emits.
    if (items.isEmpty()) return

    ControlsScaffold(title = stringResource(R.string.widget_quick_access___title), editState = editState, testTag = "quick-access-controls") {
        AnimatedFlowRow(mainAxisSpacing = OctoAppTheme.dimens.margin1, crossAxisSpacing = OctoAppTheme.dimens.margin1) {
            // Keying by itemId lets the animated row track items as the list changes. Only toggle
            // items get a toggleable state, so accessibility services report them as on or off.
            items.forEach { menuItem ->
                item(key = menuItem.itemId) {
                    // Runs as in its menu; a toggle shows its state
                    MenuItemView(menuItem, host, useDescriptions = false) { toggled, onClick ->
                        OctoPinneableButton(
                            text = menuItem.title,
                            modifier = Modifier.testTag("quick-access:${menuItem.itemId}").semantics { if (menuItem is ToggleMenuItem) toggleableState = ToggleableState(toggled) },
                            // The row is drawn in the input background: a toggle that is off shows its label in the light text colour
                            type = if (menuItem is ToggleMenuItem && !toggled) OctoButtonType.LinkWithCustomColor(OctoAppTheme.colors.lightText) else OctoButtonType.Secondary,
                            pinned = true,
                            onClick = { viewModel.core.execute(menuItem, onClick) },
                        )
                    }
                }
            }
        }
    }
}

class QuickAccessControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = QuickAccessControlsViewModelCore(instanceId)
    /**
     * The list starts empty until the core emits.
     */
    val items = core.items.stateIn(viewModelScope, SharingStarted.whileSubscribedOcto, emptyList())

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = QuickAccessControlsViewModel(instanceId) as T
    }
}
