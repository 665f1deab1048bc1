/*
 * A toggle menu item for the webcam identified by instanceId and webcamName, backed by that
 * webcam's flipV flag. Its state follows webcamFlow and shows off when no webcam is found, and
 * each toggle writes the new value back through updateWebcam.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

internal class WebcamFlipVMenuItem(private val instanceId: String, private val webcamName: String) : ToggleMenuItem {
    override val canBePinned = false
    override val itemId = "webcam_flip_v"
    override var groupId = "flip"
    override val order = 52
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Manual
    override val title = getString("control_center___edit_webcam_menu___flip_v")
    override val state = webcamFlow(instanceId, webcamName).map { it?.flipV ?: false }

    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) {
        // Only flipV is replaced in the copy, so the webcam's other settings are written back as
        // they were.
        updateWebcam(instanceId, webcamName) { it.copy(flipV = enabled) }
    }
}
