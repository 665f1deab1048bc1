/*
 * Offers the Ophom plugin's plug as one device when internalExtras contains "ophom". State is read
 * with a GET to api/plugin/ophom carrying action=checkplugstatus and decoded as OphomState.
 * Switching posts a MyStromCommand("toggle") to the same path. switch returns early when the read
 * state already matches the target, so the toggle goes out only on a mismatch. There is no shared
 * executeCommand; each method builds its own request inside baseUrlRotator.request.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.dto.plugins.mystrom.MyStromCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.ophom.OphomState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Ophom only toggles its plug, so switching reads the state first.
 */
class OphomApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        listOfNotNull(OphomDevice(this).takeIf { "ophom" in settings.internalExtras })

    private suspend fun switch(on: Boolean) {
        // Returning here keeps a repeated turnOn or turnOff from flipping the plug back.
        if (isOn() == on) return
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "plugin", "ophom")
                // The myStrom command type serves only as a {command} JSON body here.
                val body = MyStromCommand("toggle")
                body.log()
                setBody(body)
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * The decoded OphomState comes back from the rotator block, and its isOn() gives the result.
     */
    private suspend fun isOn() = baseUrlRotator.request {
        httpClient.get { urlFromPath(it, "api", "plugin", "ophom") { parameters.append("action", "checkplugstatus") } }.body<OphomState>()
    }.isOn()

    data class OphomDevice(private val owner: OphomApi) : PowerDevice {
        override val id = "ophom"
        override val pluginId = "ophom"
        override val displayName = "Ophom"
        override val pluginDisplayName = "Ophom"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() = owner.switch(true)
        override suspend fun turnOff() = owner.switch(false)
        override suspend fun isOn() = owner.isOn()
    }
}
