/*
 * A menu option, shown only on Android, that cycles through three notification layouts.
 * activeValue reads the current layout string from preferences.updatedFlow. handleOptionActivated
 * writes the chosen option's value back, and that value then comes out again through activeValue.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.RevolvingOptionsMenuItem
import de.norlevo.octoapp.sharedcommon.isAndroid
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NotificationLayout : RevolvingOptionsMenuItem {
    // Only offered on Android
    override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo): Boolean =
        SharedCommonInjector.get().platform.isAndroid()
    override val enforceSingleLine = false
    override val itemId = "settings___notifications_layout"
    override var groupId = "types"
    override val order = 106
    override val style = MenuItemStyle.Settings
    override val canBePinned = true
    override val icon = MenuIcon.Settings
    /**
     * This title is a literal string, unlike the getString lookups that NotificationBatterySaver
     * uses for its texts.
     */
    override val title = "Notification layout*"
    /**
     * Each Option pairs a display label with the string that is stored in notificationsLayout.
     */
    override val options = listOf(
        RevolvingOptionsMenuItem.Option("Snapshot + progress", "snapshot_progress"),
        RevolvingOptionsMenuItem.Option("Snapshot + details", "snapshot_subtitle"),
        RevolvingOptionsMenuItem.Option("Details + progress", "subtitle_progress"),
    )
    /**
     * Because this is a getter, it builds a new mapped flow on every access instead of holding one
     * instance.
     */
    override val activeValue: Flow<String>
        get() = preferences.updatedFlow.map { it.notificationsLayout }

    override suspend fun handleOptionActivated(host: MenuHost, option: RevolvingOptionsMenuItem.Option) {
        // Stores the value, not the label; the new selection shows once updatedFlow emits.
        preferences.notificationsLayout = option.value
    }
}
