package de.norlevo.baseui.compose.menu

import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.Menu
import de.norlevo.octoapp.menu.MenuAnimation
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuTargetPlatform
import kotlinx.coroutines.flow.Flow

/**
 * A menu ready to be shown: its texts and the items visible in the given context, in order.
 */
data class PreparedMenu(
    val title: String?,
    val subtitle: Flow<String?>?,
    val bottomText: Flow<String?>?,
    val items: List<MenuItem>,
    val emptyState: EmptyState?,
    val customHeaderViewType: String?,
    val customViewType: String?,
    val raw: Menu?,
) {
    data class EmptyState(
        val animation: MenuAnimation?,
        val actionText: String?,
        val action: suspend () -> Unit,
    )
}

/**
 * Loads the menu's items and keeps those meant for Android and visible in this context, sorted
 * by order.
 */
suspend fun Menu.prepare(host: MenuHost, context: MenuContext, systemInfo: SystemInfo) = PreparedMenu(
    title = title,
    subtitle = subtitleFlow,
    bottomText = bottomTextFlow,
    items = getMenuItems()
        .filter { MenuTargetPlatform.Android in it.supportedTargets && it.isVisible(context, systemInfo) }
        .sortedBy { it.order },
    emptyState = PreparedMenu.EmptyState(
        animation = emptyStateAnimation,
        actionText = emptyStateActionText,
        action = { onEmptyStateAction(host) },
    ).takeIf { it.animation != null || it.actionText != null },
    customHeaderViewType = customHeaderViewType,
    customViewType = customViewType,
    raw = this,
)

/**
 * Prepares a menu for a preview: no printer, nothing printing.
 */
suspend fun previewMenu(menu: Menu) = menu.prepare(PreviewHost(), MenuContext.Prepare, SystemInfo())
