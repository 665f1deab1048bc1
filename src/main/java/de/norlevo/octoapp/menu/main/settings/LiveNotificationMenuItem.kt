/*
 * Android settings toggle that switches live print notifications on and off. Its on/off state is
 * read from the preferences' updatedFlow. Flipping it writes the preference first. When the new
 * value is on, it then asks SettingsMenuHelper to start the live print notification through the
 * host. If that start throws an IllegalStateException, the exception is caught and the saved
 * preference stays as written.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.MenuTargetPlatform
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.NotificationUtils
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LiveNotificationMenuItem : ToggleMenuItem {


    override val itemId = "settings___print_notification"
    override var groupId = ""
    override val order = 105
    override val canBePinned = true
    override val style = MenuItemStyle.Settings
    /**
     * Android is the only target listed, so other platforms do not offer this item.
     */
    override val supportedTargets = listOf(MenuTargetPlatform.Android)
    override val icon = MenuIcon.Notifications
    override val title = getString("print_notifications_menu___item_live_notification_on")
    override val description = getString("print_notifications_menu___item_live_notification_on_description")
    /**
     * Because this is a getter, each read builds a new mapped flow from updatedFlow.
     */
    override val state: Flow<Boolean>
        get() = SharedBaseInjector.get().preferences.updatedFlow.map {
            it.isLivePrintNotificationsEnabled
        }
    override val enforceSingleLine = false


    /**
     * The item is enabled only while NotificationUtils.canUseNotifications() reports true.
     */
    override suspend fun isEnabled(context: MenuContext, systemInfo: SystemInfo) =
        NotificationUtils.canUseNotifications()

    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        // The preference is saved before the start attempt, so a failed start still leaves the
        // setting on.
        SharedBaseInjector.get().preferences.isLivePrintNotificationsEnabled = enabled
        if (enabled) {
            try {
                Napier.i(message = "Service enabled, starting service", tag = "LiveNotificationMenuItem")
                SettingsMenuHelper.startLivePrintNotification(host)
            } catch (e: IllegalStateException) {
            }
        }
    }
}
