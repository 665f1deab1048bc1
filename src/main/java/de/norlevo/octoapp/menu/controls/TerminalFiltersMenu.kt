/*
 * Lists one switch per terminal filter in the printer's saved settings, ordered by its position
 * there. Each switch reads from the printer's config flow whether its filter is among the selected
 * ones. A flip rewrites that selection in the printer's app settings through the repository.
 */
package de.norlevo.octoapp.menu.controls

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map
import kotlinx.parcelize.Parcelize

/**
 * A switch per terminal filter the printer offers; the terminal hides the lines of the selected
 * ones, kept in the printer's app settings.
 */
@Parcelize
class TerminalFiltersMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "terminal_filters"
    override val title get() = getString("terminal___filters_title")

    /**
     * A printer with no saved config, no settings or no filters yields an empty list.
     */
    override suspend fun getMenuItems(): List<MenuItem> =
        SharedBaseInjector.get().printerConfigRepository[instanceId]?.settings?.terminalFilters.orEmpty().mapIndexed { index, filter ->
            FilterMenuItem(instanceId, index, filter)
        }

    private class FilterMenuItem(
        private val instanceId: String,
        override val order: Int,
        private val filter: Settings.TerminalFilter,
    ) : ToggleMenuItem {
        private val repository = SharedBaseInjector.get().printerConfigRepository
        override val itemId = "terminal_filter___${filter.name}"
        override var groupId = ""
        override val style = MenuItemStyle.Settings
        override val icon = MenuIcon.Block
        override val title = filter.name
        override val canBePinned = false
        /**
         * Membership uses the filter's equality, so the switch is on only while an equal filter is
         * selected. A missing config counts as none selected.
         */
        override val state = repository.instanceInformationFlow(instanceId).map { filter in it?.appSettings?.selectedTerminalFilters.orEmpty() }

        override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
            repository.updateAppSettings(instanceId) {
                // Removes the filter, then adds it back only when enabled. Turning on a filter
                // that is already selected therefore does not add it twice.
                it.copy(selectedTerminalFilters = it.selectedTerminalFilters - filter + listOfNotNull(filter.takeIf { enabled }))
            }
        }
    }
}
