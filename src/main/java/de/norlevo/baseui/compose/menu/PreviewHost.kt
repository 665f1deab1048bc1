package de.norlevo.baseui.compose.menu

import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuHost

/**
 * A host for previews, which ignores what the menu asks for.
 */
class PreviewHost : MenuHost {
    override fun closeMenu(result: String?) = Unit
    override fun reloadMenu() = Unit
    override fun pushMenu(menu: Menu) = Unit
}
