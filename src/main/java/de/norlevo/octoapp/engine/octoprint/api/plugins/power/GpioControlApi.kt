/*
 * Exposes GPIO Control's configured outputs as power devices. getDevices builds one GpioDevice per
 * configuration from the settings passed in, using the list position as the index. Switching POSTs
 * a command with that index, and reading the state GETs the plugin's list of states and picks the
 * same position. The settings list and the state list must therefore be in the same order for a
 * device to read its own output.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.api.pluginList
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.gpiocontrol.GpioControlCommand
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * GPIO Control's outputs are addressed by their index in its settings; its GET answers "on"/"off" per output.
 */
class GpioControlApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    /**
     * Entries are not filtered, so the second configuration gets index 1 and, without a name, the
     * label GPIO 1.
     */
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        settings.pluginList("gpiocontrol", "gpio_configurations").mapIndexed { index, it ->
            GpioDevice(owner = this, index = index, label = it.text("name"))
        }

    /**
     * GpioDevice passes turnGpioOn or turnGpioOff as the command, and id is the configuration
     * index.
     */
    private suspend fun executeCommand(command: String, index: Int) = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "gpiocontrol")
            setBody(GpioControlCommand(command = command, id = index))
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * For a state list [off, on], index 1 gives true and index 0 gives false. An index past the
     * end gives null, and any value other than on counts as off.
     */
    private suspend fun isOn(index: Int) = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "plugin", "gpiocontrol") }.body<List<String>>()
    }.getOrNull(index)?.let { it == "on" }

    data class GpioDevice(private val owner: GpioControlApi, private val index: Int, private val label: String?) : PowerDevice {
        override val id = "gpiocontrol:$index"
        override val pluginId = "gpiocontrol"
        override val displayName = label ?: "GPIO $index"
        override val pluginDisplayName = "GPIO Control"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnGpioOn", index)
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnGpioOff", index)
        }

        override suspend fun isOn() = owner.isOn(index)
    }
}
