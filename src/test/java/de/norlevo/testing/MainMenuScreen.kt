package de.norlevo.testing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.menu.MenuHost
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.menu.main.MainMenu

/**
 * The main menu over the running app, about the active printer: its header's buttons as the menu
 * sheet shows them (the sheet itself gets the printer with issue 31). Closing the menu removes it.
 */
class MainMenuScreen : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = ComposeContent(this, null) {
        MenuHost(
            modifier = Modifier,
            menu = MainMenu(),
            menuId = MenuId.MainMenu,
            horizontalMargin = 0.dp,
            onResult = {},
            onDismiss = { parentFragmentManager.beginTransaction().remove(this).commit() },
        )
    }

    companion object {
        fun AppDriver.showMainMenu() {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, MainMenuScreen(), "main-menu").commitNow()
            waitFor("main menu") { hasText(activity.getString(de.norlevo.octoapp.R.string.main_menu___item_show_settings)) }
        }

        fun AppDriver.closeMainMenu() {
            activity.supportFragmentManager.findFragmentByTag("main-menu")?.let { activity.supportFragmentManager.beginTransaction().remove(it).commitNow() }
            idle()
        }
    }
}
