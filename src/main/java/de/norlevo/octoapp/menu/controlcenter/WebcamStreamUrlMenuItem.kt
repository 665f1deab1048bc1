/*
 * Lets the user view and edit the stream URL of one webcam, picked by instance id and webcam name.
 * The shown text follows webcamFlow, and each submitted input is written back through updateWebcam
 * as a modified copy of that webcam's settings.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.sharedcommon.utils.getString

import kotlinx.coroutines.flow.map

internal class WebcamStreamUrlMenuItem(private val instanceId: String, private val webcamName: String) : InputMenuItem {

    override val canBePinned = false
    override val keyboardType: InputMenuItem.KeyboardType = InputMenuItem.KeyboardType.Url
    /**
     * A null webcam, such as one no longer present, shows as an empty field instead of failing the
     * flow.
     */
    override val currentValue = webcamFlow(instanceId, webcamName).map { it?.urlStream ?: "" }
    override val inputHint = getString("control_center___edit_webcam_menu___stream_url")
    override val itemId = "webcam_stream_url"
    override var groupId = ""
    override val order = 20
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.VideoCameraType
    override val title = getString("control_center___edit_webcam_menu___stream_url")

    override suspend fun onNewInput(menuHost: MenuHost, input: String, inputAsNumber: Float?) {
        // Only urlStream is replaced; every other field of the copy keeps the value from the
        // current webcam.
        updateWebcam(instanceId, webcamName) {
            it.copy(urlStream = input)
        }
    }

    override suspend fun onValidateInput(input: String, inputAsNumber: Float?) = null
}
