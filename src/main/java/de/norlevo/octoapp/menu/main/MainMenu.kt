package de.norlevo.octoapp.menu.main

import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuItem
import kotlinx.parcelize.Parcelize

/**
 * The app's main menu: its header holds the buttons to the other screens, it lists no items of its own.
 */
@Parcelize
class MainMenu : Menu {
    override val id get() = "main_menu"
    override val title: String? get() = null
    override val customHeaderViewType get() = "mainMenu"
    override suspend fun getMenuItems(): List<MenuItem> = emptyList()
}
