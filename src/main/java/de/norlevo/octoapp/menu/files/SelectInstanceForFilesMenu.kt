/*
 * Takes the first instance list from a new FileInstanceListViewModelCore and drops the entry whose
 * url has this menu's instanceId as its query parameter. The rest become items in list order.
 * Picking one closes the menu with that instance's url as the result.
 */
package de.norlevo.octoapp.menu.files

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import de.norlevo.octoapp.viewmodels.FileInstanceListViewModelCore
import io.ktor.http.Url
import kotlinx.coroutines.flow.first
import kotlinx.parcelize.Parcelize

/**
 * The other printers whose files can be shown; the menu closes with the link to the file manager
 * of the one picked.
 */
@Parcelize
class SelectInstanceForFilesMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "select-instance-for-files"
    override val title get() = getString("file_manager___file_list___switch_printer")

    /**
     * Only the first emission is used, so the items don't follow later changes. A url with no
     * instanceId parameter gives null, which never equals the given id, so that instance is kept.
     */
    override suspend fun getMenuItems(): List<MenuItem> = FileInstanceListViewModelCore().instances.first().instances
        .filter { Url(it.url).parameters["instanceId"] != instanceId }
        .mapIndexed { index, instance -> InstanceItem(url = instance.url, title = instance.label, order = index) }

    private class InstanceItem(private val url: String, override val title: String, override val order: Int) : MenuItem {
        /**
         * Built from the url's instanceId parameter; without one the id reads "instance:null".
         */
        override val itemId = "instance:${Url(url).parameters["instanceId"]}"
        override var groupId = ""
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Server
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            host?.closeMenu(url)
        }
    }
}
