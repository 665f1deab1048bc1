package de.norlevo.octoapp.base.data.repository

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.sharedcommon.io.SettingsStore

/**
 * The menu items pinned to each menu.
 */
class PinnedMenuItemRepository(settingsStore: SettingsStore) {

    private val settings = settingsStore.forNameSpace("pinned-menu-items")

    /**
     * The ids of the items pinned to [menuId].
     */
    fun getPinnedMenuItems(menuId: MenuId): Set<String> =
        settings.getStringOrNull(menuId.name)?.takeIf { it.isNotEmpty() }?.split(OctoPreferences.SetSeparator)?.toSet().orEmpty()

    /**
     * Replaces the pinned items of [menuId] with [itemIds]; null pins nothing.
     */
    fun import(menuId: MenuId, itemIds: Set<String>?) {
        settings.putString(menuId.name, itemIds.orEmpty().joinToString(OctoPreferences.SetSeparator))
    }
}
