package de.norlevo.baseui.compose.menu

import android.net.Uri
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.OpenOctoprintWebUseCase
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.main.printer.PrinterMenu
import de.norlevo.octoapp.menu.main.settings.SettingsMenu

// The main menu header's buttons. The settings and the printer menu open in its place; screens
// without a menu here close the main menu with their name as result, for the screen that opened
// it to show.

fun showSettingsAction(host: MenuHost): suspend () -> Unit = { host.pushMenu(SettingsMenu()) }

fun showTutorialsAction(host: MenuHost): suspend () -> Unit = {
    Uri.parse(UriLibrary.getHelpUri().toString()).open()
    host.closeMenu()
}

fun showPrinterAction(host: MenuHost, instanceId: String): suspend () -> Unit = { host.pushMenu(PrinterMenu(instanceId)) }

fun switchInstanceAction(host: MenuHost): suspend () -> Unit = { host.closeMenu("switch_instance") }

fun openPrinterAction(host: MenuHost, instanceId: String): suspend () -> Unit = {
    SharedBaseInjector.get().openOctoPrintWebUseCase().execute(OpenOctoprintWebUseCase.Params(instanceId))
}

fun supportOctoAppAction(host: MenuHost): suspend () -> Unit = {
    Uri.parse(UriLibrary.getPurchaseUri().toString()).open()
    host.closeMenu()
}
