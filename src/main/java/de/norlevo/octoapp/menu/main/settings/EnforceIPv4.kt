/*
 * Shows the enforce-IPv4 preference as a settings toggle that cannot be pinned. The toggle's state
 * is read from the preference update flow, and flipping it writes the new value back to that
 * preference.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

class EnforceIPv4 : ToggleMenuItem {
    override val canBePinned = false
    /**
     * The state comes from the stored preference, not from a local field, so the toggle shows
     * whatever value preferences currently hold.
     */
    override val state = preferences.updatedFlow.map { it.enforceIPv4 }
    override val itemId = "user_custom_dns"
    override var groupId = "network"
    override val order = 51
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Server
    override val title = getString("lab_menu___enforce_ip_v4")
    override val description = getString("lab_menu___enforce_ip_v4_description")

    override suspend fun handleToggleFlipped(menuHost: MenuHost, enabled: Boolean) {
        // This only stores the value; the toggle's displayed state follows through the state flow,
        // which reads this same preference.
        preferences.enforceIPv4 = enabled
    }
}
