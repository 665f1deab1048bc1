/*
 * Cycles a webcam's type through a fixed list of options, reading the current type from webcamFlow
 * and saving the picked one with updateWebcam. Each option's value is the enum's toString(), and
 * valueOf turns it back into a type when chosen.
 */
package de.norlevo.octoapp.menu.controlcenter

import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuIcon
import de.norlevo.octoapp.menu.MenuItemStyle
import de.norlevo.octoapp.menu.RevolvingOptionsMenuItem
import de.norlevo.octoapp.sharedcommon.utils.getString

import kotlinx.coroutines.flow.map

internal class WebcamTypeMenuItem(private val instanceId: String, private val webcamName: String) : RevolvingOptionsMenuItem {

    override val canBePinned = false
    override val itemId = "webcam_type"
    override var groupId = ""
    override val order = 2
    override val style = MenuItemStyle.Settings
    override val icon = MenuIcon.Plugins
    override val title = getString("control_center___edit_webcam_menu___type")
    /**
     * A null webcam reads as Mjpeg, which stays in the options list, so the control still matches
     * an option.
     */
    override val activeValue = webcamFlow(instanceId, webcamName).map { (it?.type ?: WebcamSettings.Webcam.Type.Mjpeg).toString() }
    /**
     * Three types are left out of the rotation, but a webcam already set to one of them still
     * reports it as activeValue.
     */
    override val options = WebcamSettings.Webcam.Type.entries.filter {
        it != WebcamSettings.Webcam.Type.BambuLabMjpeg &&
                it != WebcamSettings.Webcam.Type.JmuxerRaw &&
                it != WebcamSettings.Webcam.Type.IpCamera
    }.map {
        RevolvingOptionsMenuItem.Option(it.displayName, it.toString())
    }

    override suspend fun handleOptionActivated(host: MenuHost, option: RevolvingOptionsMenuItem.Option) {
        updateWebcam(instanceId, webcamName) {
            // valueOf throws unless option.value equals a constant's name, so it depends on
            // toString() returning that name.
            it.copy(type = WebcamSettings.Webcam.Type.valueOf(option.value))
        }
    }
}
