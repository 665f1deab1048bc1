/*
 * A menu entry for one printer instance that edits the instance's web URL as text input and
 * deletes the instance through a confirmed secondary button. Input is validated and applied by the
 * URL helpers of the parent class, keyed by the instance id, while the shown value streams from
 * the config repository. Deleting removes the config and then either activates the first remaining
 * instance and reloads the menu, or closes the menu.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.engine.models.system.label
import de.norlevo.octoapp.menu.ConfirmedMenuItem
import de.norlevo.octoapp.menu.EditUrlMenuItem
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class EditInstanceMenuItem(
    private val instanceId: String,
    label: String,
    override val order: Int,
) : EditUrlMenuItem(), ConfirmedMenuItem, InputMenuItem {
    override val canBePinned = false
    /**
     * The id embeds instanceId so every instance gets its own distinct entry.
     */
    override val itemId = "switch-$instanceId"
    override var groupId = ""
    override val style = MenuItemStyle.Settings
    override val title = de.norlevo.octoapp.sharedcommon.utils.getString("control_center___manage_menu___edit", label)
    override val icon = MenuIcon.Edit
    override val secondaryButtonIcon = MenuIcon.Delete
    override val showSuccess = true
    override val secondaryConfirmationMessage =
        de.norlevo.octoapp.sharedcommon.utils.getString("sign_in___discovery___delete_printer_message", label)
    override val secondaryConfirmationPositiveAction =
        de.norlevo.octoapp.sharedcommon.utils.getString("sign_in___discovery___delete_printer_confirmation", label)

    /**
     * Resolved once at construction; if no config exists for the id, the label of a null interface is used.
     */
    private val typeLabel = SharedBaseInjector.get().printerConfigRepository.get(instanceId)?.systemInfo?.interfaceType.label
    override val inputHint = de.norlevo.octoapp.sharedcommon.utils.getString("sign_in___discover___web_url_hint", typeLabel)
    override val rightDetail = flowOf("")
    override val keyboardType = InputMenuItem.KeyboardType.Url
    /**
     * Emits an empty string while the instance has no config or no web URL, so the input starts
     * blank.
     */
    override val currentValue = SharedBaseInjector.get().printerConfigRepository.instanceInformationFlow(instanceId).map { instance ->
        instance?.webUrl?.toString() ?: ""
    }

    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = validateUrlInput(input)
    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        handleUrlInput(input, instanceId)
    }

    override suspend fun onSecondaryClicked(host: MenuHost?) {
        val printerConfigRepository = SharedBaseInjector.get().printerConfigRepository
        // Captured before remove so the check reflects which instance was active prior to
        // deletion.
        val current = printerConfigRepository.getActiveInstanceSnapshot()?.id == instanceId
        printerConfigRepository.remove(instanceId)
        // The first remaining config, or null when the deleted instance was the last one.
        val replacement = printerConfigRepository.getAll().firstOrNull()

        // If the active instance was deleted, switch to another one and reload the menu
        if (current && replacement != null) {
            printerConfigRepository.setActive(replacement, "other-deleted")
            // Waits one second after switching the active instance before reloading the menu.
            delay(1.toDuration(DurationUnit.SECONDS))
            host?.reloadMenu()
        } else {
            // Reached when the deleted instance was not active or none remain; with a null host
            // nothing happens.
            host?.closeMenu()
        }
    }
}
