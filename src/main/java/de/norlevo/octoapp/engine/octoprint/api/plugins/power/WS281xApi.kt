/*
 * Exposes the WS281x LED Status plugin's lights and torch as two power devices that share one API
 * object. Each device forwards its turn-on, turn-off and status calls to private methods of the
 * WS281xApi that owns it. Those methods send a POST command or a GET status request to the
 * plugin's api/plugin/ws281x_led_status endpoint. BaseUrlRotator.request passes each request block
 * the base URL it builds on.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.CommandBody
import de.norlevo.octoapp.engine.octoprint.dto.plugins.mystrom.MyStromCommand
import de.norlevo.octoapp.engine.octoprint.dto.plugins.ws281x.WS281xResponse
import de.norlevo.octoapp.sharedcommon.http.framework.UrlWithHeaders
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

class WS281xApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(
        settings: Settings,
        availablePlugins: Map<String, String>
    ): List<PowerDevice> = when {
        // Only the plugin's settings entry decides whether devices appear, since availablePlugins
        // is not read. The torch is listed before the lights.
        settings.plugins.wS281x != null -> listOf(TorchDevice(this), LightsDevice(this))
        else -> emptyList()
    }

    private suspend fun executeCommand(command: String): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            method = HttpMethod.Post
            url(it)
            // The body wraps a command name such as "lights_on" and is sent as JSON.
            val body = MyStromCommand(command)
            setBody(body)
            contentType(ContentType.Application.Json)
            val loggable: Any = body
            // The body is logged only when its type implements CommandBody.
            if (loggable is CommandBody) loggable.log()
        }
    }

    private suspend fun turnLightsOn() {
        executeCommand("lights_on")
    }

    private suspend fun turnLightsOff() {
        executeCommand("lights_off")
    }

    private suspend fun turnTorchOn() {
        executeCommand("torch_on")
    }

    private suspend fun turnTorchOff() {
        executeCommand("torch_off")
    }

    /**
     * Each status check fetches the full status again, so calling both isTorchOn and isLightsOn
     * costs two GET requests.
     */
    private suspend fun isTorchOn(): Boolean = getStatus().torchOn

    private suspend fun isLightsOn(): Boolean = getStatus().lightsOn

    /**
     * The rotator's response is then deserialized into WS281xResponse.
     */
    private suspend fun getStatus(): WS281xResponse = baseUrlRotator.request {
        httpClient.get {
            url(it)
        }
    }.body()

    /**
     * Commands and status use the same path, so they differ only by HTTP method.
     */
    private fun HttpRequestBuilder.url(baseUrl: UrlWithHeaders) = urlFromPath(
        baseUrl,
        "api",
        "plugin",
        "ws281x_led_status",
    )

    /**
     * Subclass ids reuse pluginId, followed by a colon and the device name.
     */
    abstract class Device : PowerDevice {
        override val pluginId = "ws281x_led_status"
        override val pluginDisplayName = "WS281x LED Status"
        override val capabilities = listOf(PowerDevice.Capability.Illuminate)
    }

    /**
     * As a data class, its equality includes the owner, so devices from different WS281xApi
     * instances are never equal.
     */
    data class LightsDevice(private val owner: WS281xApi) : Device() {
        override val id = "ws281x_led_status:lights"
        override val displayName = "WS281x Lights"
        override suspend fun turnOn() = owner.turnLightsOn()
        override suspend fun turnOff() = owner.turnLightsOff()
        override suspend fun isOn() = owner.isLightsOn()
    }

    data class TorchDevice(private val owner: WS281xApi) : Device() {
        override val id = "ws281x_led_status:torch"
        override val displayName = "WS281x Torch"
        override suspend fun turnOn() = owner.turnTorchOn()
        override suspend fun turnOff() = owner.turnTorchOff()
        override suspend fun isOn() = owner.isTorchOn()
    }
}
