/*
 * A settings switch that lets the user allow battery saver for notifications, backed by the
 * allowNotificationBatterySaver preference. The switch reads from preferences.updatedFlow, and the
 * flip handler writes the same field, so both directions go through the shared preferences object.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NotificationBatterySaver : ToggleMenuItem {
    /**
     * This item cannot be pinned, unlike NotificationLayout.
     */
    override val canBePinned = false
    override val itemId = "notification_battery_saver"
    override var groupId = "notification"
    override val order = 1
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Battery
    override val title = getString("lab_menu___allow_battery_saver_title")
    override val description = getString("lab_menu___allow_battery_saver_description")
    /**
     * The switch mirrors the stored preference, so the write in handleToggleFlipped reaches the UI
     * through updatedFlow rather than by setting state directly.
     */
    override val state: Flow<Boolean> = preferences.updatedFlow.map { it.allowNotificationBatterySaver }

    /**
     * host is unused here; the flip is only stored in preferences.
     */
    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        preferences.allowNotificationBatterySaver = enabled
    }
}
