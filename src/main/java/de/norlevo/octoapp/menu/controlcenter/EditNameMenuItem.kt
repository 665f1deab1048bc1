/*
 * Edits a per-instance printer name override held in the repository's app settings. currentValue
 * reads the stored override, and rightDetail derives its label from it. onNewInput writes the
 * trimmed text back, then asks the host to reload the menu.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EditNameMenuItem(
    private val instanceId: String,
    override val order: Int
) : InputMenuItem {
    override val itemId = "name-${instanceId}"
    override var groupId = ""
    override val style = MenuItemStyle.Settings
    override val title = getString("control_center___edit_printer_menu___label")
    override val icon = MenuIcon.Label
    override val canBePinned = false
    override val inputHint = title
    override val keyboardType = InputMenuItem.KeyboardType.Url
    /**
     * A missing instance or override becomes an empty string, which rightDetail then shows as the
     * automatic label.
     */
    override val currentValue: Flow<String> = repository.instanceInformationFlow(instanceId).map { info ->
        info?.appSettings?.printerNameOverride ?: ""
    }

    // A blank override means the printer name is picked automatically
    override val rightDetail: Flow<String> = currentValue.map { v ->
        v.ifBlank { getString("control_center___edit_printer_menu___automatic") }
    }
    override val showSuccess: Boolean = false

    /**
     * For example, "  Ender 3 " is stored as "Ender 3", while "   " trims to blank and is stored
     * as null, clearing the override.
     */
    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        repository.updateAppSettings(instanceId) { settings ->
            input.trim().let { newInput ->
                settings.copy(printerNameOverride = newInput.ifBlank { null })
            }
        }

        // The reload runs only after the settings update call has returned.
        menuHost?.reloadMenu()
    }

    /**
     * Returning null accepts every input, including blank text.
     */
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = null
}
