package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.parcelize.Parcelize

/**
 * The app's settings pushed by the main menu's settings button: the settings and the lab items,
 * each in its group.
 */
@Parcelize
class SettingsMenu : SimpleMenu {
    override val id get() = "settings"
    override val title get() = getString("main_menu___item_show_settings")

    override suspend fun getMenuItems(): List<MenuItem> = listOf(
        LiveNotificationMenuItem(),
        AllowMoveWhilePrinting(),
        NotificationLayout(),
        ExportSettingsMenuItem(),
        SuppressM115Request(),
        StartAtZero(),
        NotificationBatterySaver(),
        EnforceIPv4(),
        ActivePluginIntegrations(),
        LongTimeouts(),
    )
}

/**
 * The app's preferences, which the settings items read and write.
 */
internal val preferences: OctoPreferences
    get() = SharedBaseInjector.get().preferences
