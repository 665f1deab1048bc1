package de.norlevo.octoapp.menu.main.settings

import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.parcelize.Parcelize

/**
 * The import link of an exported configuration, shown as a QR code for another device to scan.
 */
@Parcelize
class ShareAppConfigurationMenu(private val url: String) : SimpleMenu {
    override val id get() = "share-app-configuration"
    override val title get() = getString("main_menu___export_app_config")
    override val customHeaderViewType get() = "export_settings_qr:$url"
    override suspend fun getMenuItems(): List<MenuItem> = emptyList()
}
