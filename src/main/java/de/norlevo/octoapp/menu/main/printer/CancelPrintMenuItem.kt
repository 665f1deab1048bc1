/*
 * Defines a pinnable printer-style menu entry that cancels the current print job on the instance
 * given at construction, and only shows it while a print is running or paused.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuContext
import de.norlevo.octoapp.base.usecase.CancelPrintJobUseCase
import de.norlevo.octoapp.engine.models.system.SystemInfo
import de.norlevo.octoapp.menu.ConfirmedMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString

class CancelPrintMenuItem(private val instanceId: String) : ConfirmedMenuItem {
    override val itemId: String = "printer___cancel_print"
    override var groupId: String = "actions"
    override val order = 352
    override val style: MenuItemStyle = MenuItemStyle.Printer
    override val icon = MenuIcon.Stop
    override val canBePinned = true
    override val title = getString("main_menu___item_cancel_print")
    override val confirmationMessage = getString("cancel_print_confirmation_message")
    override val confirmationPositiveAction = getString("cancel_print_confirmation_action")

    /**
     * Shows the item in the Print and PrintPaused contexts only, and hides it in every other
     * context.
     */
    override suspend fun isVisible(context: MenuContext, systemInfo: SystemInfo) =
        context in listOf(MenuContext.PrintPaused, MenuContext.Print)

    override suspend fun onClicked(host: MenuHost?) {
        // Fetches the cancel use case from the shared injector on each click, passing false as the
        // first Params argument.
        SharedBaseInjector.get().cancelPrintJobUseCase().execute(CancelPrintJobUseCase.Params(false, instanceId))
        // Closes the menu only after execute returns, and skips this when host is null.
        host?.closeMenu()
    }
}
