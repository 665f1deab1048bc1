/*
 * Builds one power device per plug in the tasmota plugin's arrSmartplugs list. Every operation
 * posts a TasmotaCommand carrying the command and the plug's ip and idx to api/plugin/tasmota
 * through executeCommand. turnOn and turnOff send explicit commands and ignore the reply. isOn
 * sends checkStatus and maps the reply's currentState to true, false or null.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.tasmota.TasmotaCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.tasmota.TasmotaResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class TasmotaApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("tasmota", "arrSmartplugs").mapNotNull {
            // Entries without an ip are dropped, and a missing idx defaults to "1". Example: an
            // entry with ip X, no idx and no label yields id tasmota:X:1, displayed as X.
            PlugDevice(owner = this, ip = it.text("ip") ?: return@mapNotNull null, idx = it.text("idx") ?: "1", label = it.text("label"))
        }

    /**
     * Returns the raw response so isOn can decode it.
     */
    private suspend fun executeCommand(command: String, ip: String, idx: String): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "tasmota")
            val body = TasmotaCommand(command = command, ip = ip, idx = idx)
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * ip and idx together address one relay of a plug, so the id includes both and plugs sharing
     * an ip stay distinct.
     */
    data class PlugDevice(private val owner: TasmotaApi, private val ip: String, private val idx: String, private val label: String?) : PowerDevice {
        override val id = "tasmota:$ip:$idx"
        override val pluginId = "tasmota"
        override val displayName = label ?: ip
        override val pluginDisplayName = "Tasmota"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnOn", ip, idx)
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnOff", ip, idx)
        }

        /**
         * UNKNOWN maps to null so callers can tell an unknown state apart from off.
         */
        override suspend fun isOn() = when (owner.executeCommand("checkStatus", ip, idx).body<TasmotaResponse>().currentState) {
            TasmotaResponse.State.ON -> true
            TasmotaResponse.State.OFF -> false
            TasmotaResponse.State.UNKNOWN -> null
        }
    }
}
