package de.norlevo.octoapp.menu.files

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.parcelize.Parcelize

/**
 * The other printers whose files can be shown; the menu closes with the id of the one picked.
 */
@Parcelize
class SelectInstanceForFilesMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "select-instance-for-files"
    override val title get() = getString("file_manager___file_list___switch_printer")

    override suspend fun getMenuItems(): List<MenuItem> = SharedBaseInjector.get().printerConfigRepository.getAll()
        .filter { it.id != instanceId }
        .sorted()
        .mapIndexed { index, printer -> InstanceItem(id = printer.id, title = printer.label, order = index) }

    private class InstanceItem(private val id: String, override val title: String, override val order: Int) : MenuItem {
        override val itemId = "instance:$id"
        override var groupId = ""
        override val style = MenuItemStyle.Printer
        override val icon = MenuIcon.Server
        override val canBePinned = false

        override suspend fun onClicked(host: MenuHost?) {
            host?.closeMenu(id)
        }
    }
}
