package de.norlevo.octoapp.menu

import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.main.printer.PrinterMenu
import de.norlevo.octoapp.menu.main.printer.TemperaturePresetsMenu
import de.norlevo.octoapp.menu.main.settings.SettingsMenu

/**
 * The app's menus that hold items which can be pinned, for the printer [instanceId].
 */
private fun pinnableMenus(instanceId: String): List<Menu> = listOf(TemperaturePresetsMenu(instanceId), PrinterMenu(instanceId), SettingsMenu())

/**
 * The app's menu items pinned to [menuId] for the printer [instanceId], found by their ids among
 * the items of the app's menus, in the menus' order.
 */
suspend fun findPinnedMenuItems(menuId: MenuId, instanceId: String): List<MenuItem> {
    val pinned = SharedBaseInjector.get().pinnedMenuItemRepository.getPinnedMenuItems(menuId)
    return pinnableMenus(instanceId).flatMap { it.getMenuItems() }
        .filter { it.canBePinned && it.itemId in pinned }
        .distinctBy { it.itemId }
        .sortedBy { it.order }
}
