/*
 * Copies pinned menu item sets, stored under fixed keys in the default shared preferences, into
 * the shared pinned menu item repository, and then deletes those keys. A private data source maps
 * each legacy menu id to its old key. A when block maps each legacy id to the current MenuId, and
 * migrate() runs them in order.
 */
package de.norlevo.octoapp.base.migrations

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.di.SharedBaseInjector
import io.github.aakira.napier.Napier

class PinnedMenuItemMigration(
    val context: Context
) {
    private val tag = "PinnedMenuItemMigration"

    fun migrate() {
        try {
            val legacyDataSource = LocalPinnedMenuItemsDataSource(context)
            // Imports only if at least one legacy key exists. Every legacy id is then imported,
            // including those with nothing stored.
            if (legacyDataSource.hasAny()) {
                LegacyMenuId.entries.forEach { legacyMenuId ->
                    Napier.i(message = "PinnedMenuItemMigration/$legacyMenuId running...", tag = tag)
                    // Null when the id has no key, as for Other, or when nothing is stored under
                    // it.
                    val items = legacyDataSource.load(legacyMenuId)
                    val mappedMenuId = when (legacyMenuId) {
                        LegacyMenuId.MainMenu -> MenuId.MainMenu
                        LegacyMenuId.Other -> MenuId.Other
                        LegacyMenuId.PrePrintWorkspace -> MenuId.PrePrintWorkspace
                        LegacyMenuId.PrintWorkspace -> MenuId.PrintWorkspace
                        LegacyMenuId.Widget -> MenuId.Widget
                    }
                    // Passes items as loaded, so null is handed on for empty ids.
                    SharedBaseInjector.get().pinnedMenuItemRepository.import(menuId = mappedMenuId, itemIds = items)
                    Napier.i(message = "Mapped ${items?.size} items", tag = tag)
                }
            } else {
                Napier.i(message = "PinnedMenuItemMigration is done", tag = tag)
            }
            // Runs on both branches, so the old keys are cleared whenever no exception occurs
            // first.
            legacyDataSource.delete()
        } catch (e: Exception) {
            Napier.e(message = "Failed migration", throwable = e, tag = tag)
        }
    }

    private enum class LegacyMenuId {
        MainMenu, PrintWorkspace, PrePrintWorkspace, Widget, Other
    }

    private class LocalPinnedMenuItemsDataSource(
        private val context: Context,
        private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    ) {

        /**
         * True as soon as any legacy id's key is found in the preferences.
         */
        fun hasAny() : Boolean {
            LegacyMenuId.entries.takeIf { it.isNotEmpty() }?.forEach {
                if (sharedPreferences.contains(it.getKey())) {
                    return true
                }
            }
            return false
        }


        fun delete() {
            sharedPreferences.edit {
                LegacyMenuId.entries.forEach {
                    remove(it.getKey())
                }
            }
        }

        /**
         * Reads the stored string set for the id's key. This is null if the id has no key.
         */
        fun load(menuId: LegacyMenuId) =
            menuId.getKey()?.let {
                sharedPreferences.getStringSet(it, null)
            }

        /**
         * Old preference key per menu id. Other never had one, so it maps to null.
         */
        private fun LegacyMenuId.getKey() = when (this) {
            LegacyMenuId.MainMenu -> "pinned_menu_items"
            LegacyMenuId.Other -> null
            LegacyMenuId.PrePrintWorkspace -> "pinned_menu_items_preprint"
            LegacyMenuId.PrintWorkspace -> "pinned_menu_items_print"
            LegacyMenuId.Widget -> "pinned_menu_items_widget"
        }
    }
}
