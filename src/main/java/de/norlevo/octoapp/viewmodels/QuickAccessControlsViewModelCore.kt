package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.MenuId
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.findPinnedMenuItems
import de.norlevo.octoapp.menu.menuContext
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The menu items pinned for the printer's state: those of the print workspace while printing,
 * else those of the pre-print workspace, as far as they are visible now.
 */
class QuickAccessControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val tag = "QuickAccessControlsViewModelCore"
    private val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository

    val items: Flow<List<MenuItem>> = SharedBaseInjector.get().printerEngineProvider.passiveCurrentMessageFlow(tag = tag, instanceId = instanceId)
        .map { it.state.flags.menuContext() }
        .distinctUntilChanged()
        .map { context ->
            val menuId = if (context == MenuContext.Prepare) MenuId.PrePrintWorkspace else MenuId.PrintWorkspace
            val systemInfo = printerConfigRepository.get(instanceId)?.systemInfo ?: SystemInfo()
            findPinnedMenuItems(menuId, instanceId).filter { it.isVisible(context, systemInfo) }
        }

    /**
     * Runs the item's [tap], as its menu runs it; failures are reported, not thrown.
     */
    suspend fun execute(item: MenuItem, tap: suspend () -> Unit) = try {
        tap()
    } catch (e: Exception) {
        Napier.e(tag = tag, message = "Failed to execute ${item.itemId}", throwable = e)
        reportException(e)
    }
}
