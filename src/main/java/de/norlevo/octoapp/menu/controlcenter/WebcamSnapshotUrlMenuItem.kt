/*
 * Text input item in the webcam settings menu for one webcam's snapshot URL. It reads the current
 * value from webcamFlow and saves new input through updateWebcam by copying the webcam with only
 * snapshotUrl changed. It uses the same key as its title for the input hint and asks for a URL
 * keyboard.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

internal class WebcamSnapshotUrlMenuItem(
    private val instanceId: String,
    private val webcamName: String
) : InputMenuItem {
    override val canBePinned = false
    /**
     * A missing webcam or a null snapshotUrl shows as an empty field rather than null.
     */
    override val currentValue = webcamFlow(instanceId, webcamName).map { it?.snapshotUrl ?: "" }
    override val inputHint = getString("control_center___edit_webcam_menu___snapshot_url")
    override val itemId = "webcam_snapshot_url"
    override var groupId = ""
    override val order = 21
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Image
    override val title = getString("control_center___edit_webcam_menu___snapshot_url")
    override val keyboardType = InputMenuItem.KeyboardType.Url
    /**
     * The raw text is stored as it is, and inputAsNumber is not used.
     */
    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) = updateWebcam(instanceId, webcamName) {
        it.copy(snapshotUrl = input)
    }

    /**
     * Returns null for every input, so no text is handled differently before saving.
     */
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = null
}
