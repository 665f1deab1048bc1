/*
 * Lists each entry of the usbrelaycontrol plugin's usbrelay_configurations as a relay device
 * numbered by its position. turnOn and turnOff post a UsbRelayControlCommand carrying that index
 * as id to api/plugin/usbrelaycontrol. isOn fetches the full status list from the same path with a
 * GET and picks the entry at the index. Because devices are addressed by position, reordering the
 * configurations changes which relay an id refers to.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.usbrelaycontrol.UsbRelayControlCommand
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * USB Relay Control's relays are addressed by their index in its settings; its GET answers "on"/"off" per relay.
 */
class UsbRelayControlApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    /**
     * mapIndexed keeps every entry, so the index always matches the entry's position. Example:
     * three configurations give ids usbrelaycontrol:0, usbrelaycontrol:1 and usbrelaycontrol:2.
     */
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("usbrelaycontrol", "usbrelay_configurations").mapIndexed { index, it ->
            RelayDevice(owner = this, index = index, label = it.text("name"))
        }

    /**
     * The response is not inspected, so turnOn and turnOff return Unit whatever the plugin
     * answers.
     */
    private suspend fun executeCommand(command: String, index: Int) = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "usbrelaycontrol")
            setBody(UsbRelayControlCommand(command = command, id = index))
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * Example: a reply of ["off","on"] gives false for index 0 and true for 1. Index 2 gives null
     * because getOrNull returns null out of range, and any text other than "on" gives false.
     */
    private suspend fun isOn(index: Int) = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "plugin", "usbrelaycontrol") }.body<List<String>>()
    }.getOrNull(index)?.let { it == "on" }

    data class RelayDevice(private val owner: UsbRelayControlApi, private val index: Int, private val label: String?) : PowerDevice {
        override val id = "usbrelaycontrol:$index"
        override val pluginId = "usbrelaycontrol"
        /**
         * The fallback name uses the zero-based index, for example Relay 0.
         */
        override val displayName = label ?: "Relay $index"
        override val pluginDisplayName = "USB Relay Control"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnUsbRelayOn", index)
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnUsbRelayOff", index)
        }

        override suspend fun isOn() = owner.isOn(index)
    }
}
