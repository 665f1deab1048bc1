package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octohue.OctoHueCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octohue.OctoHueResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * OctoHue only toggles its light, so switching reads the state first.
 */
class OctoHueApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        listOfNotNull(HueDevice(this).takeIf { "octohue" in settings.internalExtras })

    /**
     * Returns the response so isOn can decode it; the body is sent as JSON.
     */
    private suspend fun executeCommand(body: OctoHueCommand): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "octohue")
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    private suspend fun switch(on: Boolean) {
        // Example: turnOn() with the light reported off gives false != true, so the toggle is
        // posted. With the light reported on, nothing is posted and a repeated turnOn cannot flip
        // it back off.
        if (isOn() != on) executeCommand(OctoHueCommand())
    }

    /**
     * Decodes the getstate answer as OctoHueResponse and returns its on field.
     */
    private suspend fun isOn() = executeCommand(OctoHueCommand("getstate")).body<OctoHueResponse>().on

    /**
     * Advertises only Illuminate, not ControlPrinterPower.
     */
    data class HueDevice(private val owner: OctoHueApi) : PowerDevice {
        override val id = "octohue"
        override val pluginId = "octohue"
        override val displayName = "Hue Light"
        override val pluginDisplayName = "OctoHue"
        override val capabilities = listOf(PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() = owner.switch(true)
        override suspend fun turnOff() = owner.switch(false)
        override suspend fun isOn() = owner.isOn()
    }
}
