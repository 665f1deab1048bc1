/*
 * A single item in the manage group with order 10_000. Its click only closes the host menu with
 * the add-new-instance result. When no host is given, the click does nothing.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString

/**
 * Closes the menu with [ManageOctoPrintInstancesMenu.AddNewInstanceResult], on which the activity
 * opens the sign-in for another printer.
 */
class AddInstanceMenuItem : MenuItem {
    override val itemId = "add-instance"
    override var groupId = "manage"
    override val order = 10_000
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Server
    override val title = getString("control_center___manage_menu___add")
    override val canBePinned = false

    override suspend fun onClicked(host: MenuHost?) {
        host?.closeMenu(ManageOctoPrintInstancesMenu.AddNewInstanceResult)
    }
}
