/*
 * Toggle in the webcam settings menu that shows and changes the rotate90 flag of one webcam,
 * picked by instance id and webcam name. Reads come from webcamFlow and writes go through
 * updateWebcam.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.ToggleMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString
import kotlinx.coroutines.flow.map

internal class WebcamRotate90MenuItem(
    private val instanceId: String,
    private val webcamName: String
) : ToggleMenuItem {
    override val canBePinned = false
    override val itemId = "webcam_rotate90"
    override var groupId = "flip"
    override val order = 50
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Manual
    override val title = getString("control_center___edit_webcam_menu___rotate_90")
    /**
     * If the webcam is missing, the flow yields null, and the toggle shows as off.
     */
    override val state = webcamFlow(instanceId, webcamName).map { it?.rotate90 ?: false }
    /**
     * Writes back a copy of the webcam with only rotate90 replaced by the new toggle value.
     */
    override suspend fun handleToggleFlipped(host: MenuHost, enabled: Boolean) = updateWebcam(instanceId, webcamName) {
        it.copy(rotate90 = enabled)
    }
}
