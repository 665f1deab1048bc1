package de.norlevo.baseui.compose.menu

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuItem as MenuItemModel

/**
 * One item of the menu with the given id.
 */
@Composable
fun MenuItem(
    item: MenuItemModel,
    host: MenuHost,
    useDescriptions: Boolean,
    id: MenuId,
    modifier: Modifier = Modifier,
) = MenuItemView(item = item, host = host, useDescriptions = useDescriptions, modifier = modifier)
