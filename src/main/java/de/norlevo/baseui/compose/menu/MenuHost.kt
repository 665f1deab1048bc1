/*
 * Keeps a stack of menus that starts with the given menu, prepares the topmost one for the active
 * printer's state and draws it with MenuList. The host object handed to items pushes onto the
 * stack, bumps a reload counter, or forwards a close to onResult and then onDismiss.
 */
package de.norlevo.baseui.compose.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.menu.menuContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import de.norlevo.octoapp.menu.MenuHost as MenuHostModel

/**
 * Shows a menu in place. Menus pushed by its items stack on top; closing hands the result to
 * onResult and then calls onDismiss.
 */
@Composable
fun MenuHost(
    modifier: Modifier,
    menu: Menu,
    menuId: MenuId,
    horizontalMargin: Dp,
    onResult: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on menu, so a different menu starts a fresh stack; the host below is keyed on this
    // list and is rebuilt with it.
    val stack = remember(menu) { mutableStateListOf(menu) }
    // Only its changes matter: reloadMenu increments it to restart the preparing effect for the
    // same menu.
    val reload = remember { mutableStateOf(0) }
    val prepared = remember { mutableStateOf<PreparedMenu?>(null) }
    val host = remember(stack) {
        object : MenuHostModel {
            override fun closeMenu(result: String?) {
                onResult(result)
                onDismiss()
            }

            override fun reloadMenu() {
                reload.value++
            }

            override fun pushMenu(menu: Menu) {
                stack.add(menu)
            }
        }
    }

    // Items show after what the active printer offers and does (printing, paused or neither)
    val context by remember {
        // The context is MenuContext.Prepare until the first message arrives; distinctUntilChanged
        // keeps messages that leave the context as it was from preparing the menu again.
        SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow("MenuHost", null).map { it.state.flags.menuContext() }.distinctUntilChanged()
    }.collectAsState(MenuContext.Prepare)
    // Runs again when a menu is pushed, a reload is asked for or the context changes, cancelling
    // any preparation still running.
    LaunchedEffect(stack.last(), reload.value, context) {
        val systemInfo = SharedBaseInjector.get().printerConfigRepository.getActiveInstanceSnapshot()?.systemInfo ?: SystemInfo()
        prepared.value = stack.last().prepare(host, context, systemInfo)
    }

    // Nothing is drawn until the first preparation finishes; after that, the last prepared menu
    // stays on screen while the next one loads.
    prepared.value?.let {
        MenuList(menu = it, menuHost = host, modifier = modifier, horizontalMargin = horizontalMargin, menuId = menuId)
    }
}
