/*
 * Exposes the Enclosure plugin's regular outputs as power devices and switches them. Devices come
 * from the enclosure section of the settings passed in, not from a request. Each OutputDevice
 * holds its EnclosureApi and index id and calls back into the private setOutput and isOn. Those
 * PATCH and GET the output under plugin/enclosure/outputs.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.enclosure.EnclosureOutputCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.enclosure.EnclosureOutputResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The Enclosure plugin's regular (on/off) outputs, addressed by their index_id.
 */
class EnclosureApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    /**
     * Outputs of other types, and outputs without an index_id, are skipped. An index_id of 3
     * becomes the text 3 through text().
     */
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("enclosure", "rpi_outputs").filter { it.text("output_type") == "regular" }.mapNotNull {
            OutputDevice(owner = this, indexId = it.text("index_id") ?: return@mapNotNull null, label = it.text("label"))
        }

    private suspend fun setOutput(indexId: String, on: Boolean) {
        baseUrlRotator.request {
            httpClient.patch {
                urlFromPath(it, "plugin", "enclosure", "outputs", indexId)
                // status carries the wanted state: true to turn on, false to turn off.
                setBody(EnclosureOutputCommand(status = on))
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * Returns the currentValue field of the output's GET response.
     */
    private suspend fun isOn(indexId: String) = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "plugin", "enclosure", "outputs", indexId) }.body<EnclosureOutputResponse>()
    }.currentValue

    /**
     * The id is enclosure:<index_id>, such as enclosure:3, and without a label the name falls back
     * to Output 3. As a data class, two devices with the same owner, index id and label are equal.
     */
    data class OutputDevice(private val owner: EnclosureApi, private val indexId: String, private val label: String?) : PowerDevice {
        override val id = "enclosure:$indexId"
        override val pluginId = "enclosure"
        override val displayName = label ?: "Output $indexId"
        override val pluginDisplayName = "Enclosure"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() = owner.setOutput(indexId, true)
        override suspend fun turnOff() = owner.setOutput(indexId, false)
        override suspend fun isOn() = owner.isOn(indexId)
    }
}
