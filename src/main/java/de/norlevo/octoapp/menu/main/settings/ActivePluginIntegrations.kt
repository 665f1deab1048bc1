/*
 * Defines a debug-group toggle menu item for plugin integrations. Flipping the switch writes the
 * boolean to preferences.activePluginIntegrations, and the shown position is read back by mapping
 * each preferences emission through ActivePluginIntegrationsStateFlow.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow

/**
 * The switch position comes only from state, so a flip saved by handleToggleFlipped shows once
 * preferences.updatedFlow emits again.
 */
class ActivePluginIntegrations : ToggleMenuItem {

    override val canBePinned = false
    override val itemId = "no_active_plugin_integrations"
    /**
     * Unlike the other properties, groupId is a var, so it can be reassigned after construction;
     * it starts as "debug".
     */
    override var groupId = "debug"
    override val order = 202
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.PluginsOff
    override val title = getString("lab_menu___active_plugins")
    override val description = getString("lab_menu___active_plugins_description")
    override val state: Flow<Boolean> = ActivePluginIntegrationsStateFlow(
        preferences.updatedFlow
    )

    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        preferences.activePluginIntegrations = enabled
    }
}
