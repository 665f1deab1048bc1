/*
 * Turns each active relay in OctoRelay's settings section into a power device addressed by its pin
 * name. getDevices reads internalExtras["octorelay"] and looks for keys r1 through r8. Both
 * switching and state reads go through executeCommand, which posts an OctoRelayCommand of command
 * plus pin to api/plugin/octorelay. switch sends "update" only when the getStatus answer differs
 * from the target.
 */
package de.norlevo.octoapp.engine.octoprint.api.plugins.power

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.framework.BaseUrlRotator
import de.norlevo.octoapp.engine.framework.urlFromPath
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import de.norlevo.octoapp.engine.octoprint.CommandBody
import de.norlevo.octoapp.engine.octoprint.api.text
import de.norlevo.octoapp.engine.octoprint.dto.plugins.octorelay.OctoRelayResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * OctoRelay's relays r1..r8 each have a settings section; only active ones are offered. The plugin
 * only toggles, so switching reads the state first.
 */
class OctoRelayApi(
    private val baseUrlRotator: BaseUrlRotator,
    private val httpClient: HttpClient,
) : PowerDevicesApi {

    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> {
        // A missing or non-object octorelay entry returns an empty list instead of failing.
        val section = settings.internalExtras["octorelay"] as? JsonObject ?: return emptyList()
        // Keys are checked in order r1..r8, so the output order follows the pin number, and a
        // missing or non-object r key is skipped. Example: r1 active, r2 inactive and r3 missing
        // gives a list holding only r1.
        return (1..8).mapNotNull { index ->
            val relay = section["r$index"] as? JsonObject ?: return@mapNotNull null
            // The active value must equal the text "true" exactly. The label stays nullable, and
            // the device then falls back to the pin name.
            RelayDevice(owner = this, pin = "r$index", label = relay.text("label_text")).takeIf { relay.text("active") == "true" }
        }
    }

    /**
     * Returns the response for callers that decode it.
     */
    private suspend fun executeCommand(command: String, pin: String): HttpResponse = baseUrlRotator.request {
        httpClient.post {
            urlFromPath(it, "api", "plugin", "octorelay")
            val body = OctoRelayCommand(command = command, pin = pin)
            body.log()
            setBody(body)
            contentType(ContentType.Application.Json)
        }
    }

    private suspend fun switch(pin: String, on: Boolean) {
        // Example: turnOff() on r2 whose status is true posts update; if the status is already
        // false, nothing is posted.
        if (isOn(pin) != on) executeCommand("update", pin)
    }

    /**
     * Decodes the getStatus answer as OctoRelayResponse and returns its status.
     */
    private suspend fun isOn(pin: String) = executeCommand("getStatus", pin).body<OctoRelayResponse>().status

    /**
     * Serializes as {command, pin}, with command overriding the CommandBody member.
     */
    @Serializable
    private data class OctoRelayCommand(override val command: String, val pin: String) : CommandBody

    /**
     * The id embeds the pin, for example octorelay:r3, so ids stay distinct across relays.
     */
    data class RelayDevice(private val owner: OctoRelayApi, private val pin: String, private val label: String?) : PowerDevice {
        override val id = "octorelay:$pin"
        override val pluginId = "octorelay"
        override val displayName = label ?: pin
        override val pluginDisplayName = "OctoRelay"
        override val capabilities = listOf(PowerDevice.Capability.ControlPrinterPower, PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() = owner.switch(pin, true)
        override suspend fun turnOff() = owner.switch(pin, false)
        override suspend fun isOn() = owner.isOn(pin)
    }
}
