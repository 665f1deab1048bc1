package de.norlevo.baseui.compose.menu

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import de.norlevo.baseui.R
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuHost

/**
 * The menu host of the screen a composition belongs to.
 */
val LocalAndroidMenuHost = staticCompositionLocalOf<MenuHost> { PreviewHost() }

/**
 * The menu host of a screen: a pushed menu opens in the menu sheet (the nav destination
 * menuBottomSheet), closing dismisses that sheet. The screen itself shows no menu to reload.
 */
class DefaultAndroidMenuHost(private val fragment: Fragment) : MenuHost {
    override fun pushMenu(menu: Menu) = fragment.findNavController().navigate(R.id.menuBottomSheet, bundleOf(ArgMenu to menu))

    override fun closeMenu(result: String?) {
        fragment.findNavController().popBackStack(R.id.menuBottomSheet, true)
    }

    override fun reloadMenu() = Unit

    companion object {
        const val ArgMenu = "menu"
    }
}
