/*
 * Defines a pinnable printer-style menu entry that applies the cooldown temperature preset to the
 * instance given at construction, and only shows it in the Prepare context.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.base.usecase.ApplyTemperaturePresetUseCase
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString

class CoolDownMenuItem(private val instanceId: String) : MenuItem {
    override val itemId: String = "printer___cool_down"
    override var groupId: String = "actions"
    /**
     * Order 353 places it directly after CancelPrintMenuItem's 352 in the same actions group.
     */
    override val order = 353
    override val canBePinned = true
    override val style: MenuItemStyle = MenuItemStyle.Printer
    override val icon = MenuIcon.CoolDown
    override val title = getString("main_menu___item_cool_down")

    override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) =
        context in listOf(MenuContext.Prepare)

    /**
     * Unlike CancelPrintMenuItem, this never calls closeMenu, so the menu stays open after the
     * preset is applied.
     */
    override suspend fun onClicked(host: MenuHost?) {
        // Builds Params with the fixed preset id ___cooldown, allowPresetExecution set to true,
        // and a trailing lambda that always returns true.
        SharedBaseInjector.get().applyTemperaturePresetUseCase().execute(
            ApplyTemperaturePresetUseCase.Params(
                instanceId = instanceId,
                presetId = "___cooldown",
                allowPresetExecution = true
            ) { true }
        )
    }
}
