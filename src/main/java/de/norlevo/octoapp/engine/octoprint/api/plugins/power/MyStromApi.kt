/*
 * Exposes the myStrom switch plugin as at most one power device. The device is offered only when
 * the settings' internalExtras holds a "mystromswitch" key. Its turnOn and turnOff post a JSON
 * command to the plugin's API path through executeCommand, and isOn returns null without making a
 * request. Each device keeps a reference back to this API object, which owns the HTTP client and
 * the base URL handling.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.dto.plugins.mystrom.MyStromCommand
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * The myStrom switch plugin takes commands but offers no state to read, so the state is unknown.
 */
class MyStromApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    /**
     * Yields an empty list when the key is missing; availablePlugins plays no part in the
     * decision.
     */
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> =
        listOfNotNull(MyStromDevice(this).takeIf { "mystromswitch" in settings.internalExtras })

    /**
     * Posts {command} as JSON to api/plugin/mystromswitch under the base URL that baseUrlRotator
     * hands the block as it. The response is discarded.
     */
    private suspend fun executeCommand(command: String) {
        baseUrlRotator.request {
            httpClient.post {
                urlFromPath(it, "api", "plugin", "mystromswitch")
                val body = MyStromCommand(command)
                body.log()
                setBody(body)
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * Data class equality includes owner, so two devices compare equal only when they share the
     * same MyStromApi instance.
     */
    data class MyStromDevice(private val owner: MyStromApi) : PowerDevice {
        override val id = "mystromswitch"
        override val pluginId = "mystromswitch"
        override val displayName = "myStrom Switch"
        override val pluginDisplayName = "myStrom"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        /**
         * enableRelais and disableRelais are the command strings sent for on and off.
         */
        override suspend fun turnOn() = owner.executeCommand("enableRelais")
        override suspend fun turnOff() = owner.executeCommand("disableRelais")
        override suspend fun isOn(): Boolean? = null
    }
}
