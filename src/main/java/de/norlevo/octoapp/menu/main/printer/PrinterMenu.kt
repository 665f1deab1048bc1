/*
 * Builds the printer submenu: cancel print and cool down always, plus the two timelapse items only
 * if a timelapse state for the instance arrives. getMenuItems waits for that state first. Both a
 * timeout and an exception yield null, which drops the timelapse items instead of failing the
 * menu.
 */
package de.norlevo.octoapp.menu.main.printer

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.SimpleMenu
import de.norlevo.octoapp.menu.main.octoprint.TimelapseIntervalItem
import de.norlevo.octoapp.menu.main.octoprint.TimelapsePostRollMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.parcelize.Parcelize
import kotlin.time.Duration.Companion.seconds

/**
 * The printer's menu pushed by the main menu's printer button: cancel the print, cool down, and
 * the timelapse settings where the printer's timelapse state loads.
 */
@Parcelize
class PrinterMenu(private val instanceId: String) : SimpleMenu {
    override val id get() = "printer"
    override val title get() = getString("main_menu___item_show_printer")

    override suspend fun getMenuItems(): List<MenuItem> {
        val repository = SharedBaseInjector.get().timelapseRepository
        val timelapse = try {
            // filterNotNull skips null emissions, so first() waits for a real state;
            // withTimeoutOrNull gives null after 10 seconds.
            withTimeoutOrNull(10.seconds) { repository.getState(instanceId).filterNotNull().first() }
        } catch (e: Exception) {
            Napier.w(tag = "PrinterMenu", message = "No timelapse state for $instanceId: $e")
            null
        }
        // listOfNotNull yields zero or one state, so flatMap adds either nothing or both timelapse
        // items: four items with a state, two without.
        return listOf(CancelPrintMenuItem(instanceId), CoolDownMenuItem(instanceId)) + listOfNotNull(timelapse).flatMap {
            // Both timelapse items get the repository and the state's config type.
            listOf(
                TimelapseIntervalItem(repository, instanceId, it.config.type),
                TimelapsePostRollMenuItem(repository, instanceId, it.config.type),
            )
        }
    }
}
