/*
 * Exports the app configuration, uploads it, and opens a share menu for the returned URL. The
 * click handler runs the steps in order: export produces JSON, upload turns that JSON into a URL,
 * and the pushed menu receives the URL.
 */
package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString

class ExportSettingsMenuItem : MenuItem {
    override val itemId = "settings___export_settings"
    override val icon = MenuIcon.Cloud
    override val title = getString("main_menu___export_app_config")
    /**
     * No success indicator is shown because the click goes on to the share menu instead.
     */
    override val showSuccess = false
    override val canBePinned = false
    override var groupId = "instances"
    override val order = 150
    override val style = MenuItemStyle.Settings
    override val enforceSingleLine = false

    override suspend fun onClicked(menuHost: MenuHost?) {
        // If the export or the upload throws, the exception leaves onClicked and no menu is
        // pushed.
        val json = SharedBaseInjector.get().exportAppConfigUseCase().execute(Unit)
        val url = SharedBaseInjector.get().uploadAppConfigTransferUseCase().execute(json)
        // With a null host, the export and upload still run, but no share menu opens.
        menuHost?.pushMenu(ShareAppConfigurationMenu(url))
    }
}
