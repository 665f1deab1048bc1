/*
 * Builds one power device per plug in the wemoswitch plugin's arrSmartplugs list. Every operation
 * posts a WemoSwitchCommand with the command and the plug's ip to api/plugin/wemoswitch through
 * executeCommand. turnOn and turnOff are explicit commands whose replies are ignored. isOn sends
 * checkStatus and reads currentState as text. Each device forwards its calls to the owning API
 * object.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.wemoswitch.WemoSwitchCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.wemoswitch.WemoSwitchResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class WemoSwitchApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("wemoswitch", "arrSmartplugs").mapNotNull {
            // Entries without an ip are skipped, and the display name falls back to the ip when
            // there is no label.
            PlugDevice(owner = this, ip = it.text("ip") ?: return@mapNotNull null, label = it.text("label"))
        }

    /**
     * Returns the raw response; only isOn decodes it.
     */
    private suspend fun executeCommand(command: String, ip: String): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "wemoswitch")
            val body = WemoSwitchCommand(command = command, ip = ip)
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    data class PlugDevice(private val owner: WemoSwitchApi, private val ip: String, private val label: String?) : PowerDevice {
        /**
         * The id is built from the ip alone, so duplicate ips give equal ids.
         */
        override val id = "wemoswitch:$ip"
        override val pluginId = "wemoswitch"
        override val displayName = label ?: ip
        override val pluginDisplayName = "Wemo Switch"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnOn", ip)
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnOff", ip)
        }

        /**
         * Only the exact lowercase texts "on" and "off" are recognized; any other text, or null,
         * becomes null.
         */
        override suspend fun isOn() = when (owner.executeCommand("checkStatus", ip).body<WemoSwitchResponse>().currentState) {
            "on" -> true
            "off" -> false
            else -> null
        }
    }
}
