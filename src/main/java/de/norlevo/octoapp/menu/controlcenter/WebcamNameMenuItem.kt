/*
 * An input menu item that edits the displayName of the webcam identified by instanceId and
 * webcamName. The current value follows webcamFlow and shows an empty string when no webcam is
 * found. Each submitted input is copied into displayName through updateWebcam, and then the host
 * reloads the menu.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

internal class WebcamNameMenuItem(private val instanceId: String, private val webcamName: String) : InputMenuItem {
    override val canBePinned = false
    override val itemId = "webcam_name"
    override var groupId = ""
    override val order = 1
    override val style = MenuItemStyle.Settings
    override val title = getString("control_center___edit_webcam_menu___name")
    override val icon = MenuIcon.Label
    override val currentValue = webcamFlow(instanceId, webcamName).map { it?.displayName ?: "" }
    override val inputHint = getString("control_center___edit_webcam_menu___name")

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        updateWebcam(instanceId, webcamName) { it.copy(displayName = input) }
        // The reload starts only after updateWebcam has returned, so it comes after the new name
        // is written.
        menuHost?.reloadMenu()
    }

    /**
     * Returns null for every input, including an empty string.
     */
    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = null
}
