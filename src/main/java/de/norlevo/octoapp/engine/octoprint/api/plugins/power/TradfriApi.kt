/*
 * Builds one power device per entry in the ikea_tradfri plugin's selected_devices list. Every
 * operation posts a TradfriCommand carrying the command and the whole device (id and name) to
 * api/plugin/ikea_tradfri through executeCommand. turnOn and turnOff send explicit commands and
 * ignore the reply. isOn sends checkStatus and returns the decoded state as it is.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.tradfri.TradfriCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.tradfri.TradfriResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class TradfriApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("ikea_tradfri", "selected_devices").mapNotNull {
            // Entries without an id are skipped, since the id addresses the device in every
            // command.
            val id = it.text("id") ?: return@mapNotNull null
            // The name falls back to the id. The Device built here is sent as dev with each
            // command, so the plugin receives both fields.
            TradfriDevice(owner = this, device = TradfriCommand.Device(id = id, name = it.text("name") ?: id))
        }

    /**
     * Returns the raw response; only isOn reads its body.
     */
    private suspend fun executeCommand(command: String, device: TradfriCommand.Device): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "ikea_tradfri")
            val body = TradfriCommand(command = command, dev = device)
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    data class TradfriDevice(private val owner: TradfriApi, private val device: TradfriCommand.Device) : PowerDevice {
        /**
         * The id is prefixed with the plugin id, for example ikea_tradfri:X, to keep it apart from
         * other plugins' devices.
         */
        override val id = "ikea_tradfri:${device.id}"
        override val pluginId = "ikea_tradfri"
        override val displayName = device.name
        override val pluginDisplayName = "IKEA Tradfri"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnOn", device)
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnOff", device)
        }

        /**
         * Returns TradfriResponse.state directly, without mapping.
         */
        override suspend fun isOn() = owner.executeCommand("checkStatus", device).body<TradfriResponse>().state
    }
}
