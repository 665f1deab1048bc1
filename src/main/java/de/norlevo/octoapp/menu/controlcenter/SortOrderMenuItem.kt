/*
 * Offers the two sort orders as revolving options whose values are SortBy enum names. It shows the
 * active one by mapping the preferences' update flow. A choice is stored by copying the saved
 * control center settings with a new sortBy.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.base.data.models.ControlCenterSettings
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.RevolvingOptionsMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

/**
 * The order of the printers' lists (control center, file manager), kept in the control center
 * settings.
 */
class SortOrderMenuItem : RevolvingOptionsMenuItem {
    private val preferences = SharedBaseInjector.get().preferences
    override val itemId = "sort-instances"
    override var groupId = "manage"
    override val order = 10_001
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Label
    override val title = getString("control_center___manage_menu___sort")
    override val canBePinned = false
    override val options = listOf(
        RevolvingOptionsMenuItem.Option(getString("control_center___manage_menu___sort_label"), ControlCenterSettings.SortBy.Label.name),
        RevolvingOptionsMenuItem.Option(getString("control_center___manage_menu___sort_last_used"), ControlCenterSettings.SortBy.LastUsed.name),
    )
    /**
     * Emits the stored order's name each time the preferences flow emits, so it equals one option
     * value, e.g. "LastUsed".
     */
    override val activeValue = preferences.updatedFlow.map { it.controlCenterSettings.sortBy.name }

    override suspend fun handleOptionActivated(host: MenuHost, option: RevolvingOptionsMenuItem.Option) {
        // Option values are the enum names set above, so valueOf maps "Label" back to
        // SortBy.Label. The copy keeps every other control center setting as it was.
        preferences.controlCenterSettings = preferences.controlCenterSettings.copy(sortBy = ControlCenterSettings.SortBy.valueOf(option.value))
    }
}
