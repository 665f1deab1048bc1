/*
 * Offers PSU Control as one power device, chosen from availablePlugins rather than internalExtras.
 * All operations post a PsuControlCommand to api/plugin/psucontrol through executeCommand.
 * turnPSUOn and turnPSUOff ignore the response, while getPSUState is decoded as PsuControlState.
 * The device forwards every call to its owning API object, which holds the client and the base URL
 * handling.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.dto.plugins.psucontrol.PsuControlCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.psucontrol.PsuControlState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * On and off are explicit commands here, so no state read comes before them.
 */
class PsuControlApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    /**
     * Offered whenever the key psucontrol is present, whatever its mapped value.
     */
    override suspend fun getDevices(
        settings: Settings,
        availablePlugins: Map<String, String>
    ): List<PowerDevice> = listOfNotNull(PsuDevice(this).takeIf { availablePlugins.containsKey("psucontrol") })

    /**
     * Returns the raw response; only isPsuOn reads its body.
     */
    private suspend fun executeCommand(command: String): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "psucontrol")
            val body = PsuControlCommand(command)
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * PSU control answers "true"/"false" (or a JSON boolean) under isPSUOn.
     */
    private suspend fun isPsuOn() = executeCommand("getPSUState").body<PsuControlState>().isPSUOn.toBoolean()

    data class PsuDevice(private val owner: PsuControlApi) : PowerDevice {
        override val id = "psu"
        override val pluginId = "psucontrol"
        override val displayName = "PSU"
        override val pluginDisplayName = "PSU Control"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() {
            owner.executeCommand("turnPSUOn")
        }

        override suspend fun turnOff() {
            owner.executeCommand("turnPSUOff")
        }

        // Each call makes a fresh getPSUState request, and nothing is cached.
        override suspend fun isOn() = owner.isPsuOn()
    }
}
