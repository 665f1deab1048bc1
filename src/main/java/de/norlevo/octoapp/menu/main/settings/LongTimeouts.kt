/*
 * Debug-group toggle that mirrors the longTimeouts preference. Its state flow maps each
 * preferences emission to that flag. Flipping the toggle writes the new value back to the same
 * preference.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

class LongTimeouts : ToggleMenuItem {
    override val itemId = "long_timeouts"
    /**
     * Unlike the other settings items, which use an empty groupId, this one is grouped under
     * "debug".
     */
    override var groupId = "debug"
    override val order = 202
    /**
     * This toggle cannot be pinned.
     */
    override val canBePinned = false
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.TimeLeft
    override val title = getString("lab_menu___long_timeouts")
    override val description = getString("lab_menu___long_timeouts_description")
    /**
     * Created once at construction. It emits the longTimeouts flag for every emission of
     * updatedFlow.
     */
    override val state = preferences.updatedFlow.map {
        it.longTimeouts
    }


    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        // Writing the preference is the only action taken here, with no start or stop step.
        preferences.longTimeouts = enabled
    }
}
