package de.norlevo.octoapp.menu

/**
 * Whoever shows a menu: items close it with a result, reload it or show another menu on top.
 */
interface MenuHost {
    fun closeMenu(result: String? = null)
    fun reloadMenu()
    fun pushMenu(menu: Menu)
}
