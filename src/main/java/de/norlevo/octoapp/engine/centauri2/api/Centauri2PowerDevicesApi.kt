/*
 * Exposes the printer's chamber light as the only power device, whatever settings or plugins are
 * passed in. Switching sends a SetLight request over the shared connection. The current state is
 * read from the last status event that the connection's event handler received, and the flow
 * re-reads that state on every incoming message.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.centauri2.connection.Centauri2Connection
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Request
import de.norlevo.octoapp.engine.models.event.Event
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonPrimitive

class Centauri2PowerDevicesApi(connection: Centauri2Connection) : PowerDevicesApi {

    /**
     * Created once per API instance, so every getDevices call returns this same object.
     */
    private val lightDevice = Centauri2LightDevice(connection)
    override suspend fun getDevices(
        settings: Settings,
        availablePlugins: Map<String, String>
    ): List<PowerDevice> = listOf(lightDevice)

    private class Centauri2LightDevice(private val connection: Centauri2Connection) : PowerDevice {
        override val id = "chamber_light"
        override val pluginId = "centauri2"
        override val pluginDisplayName = "Centauri 2"
        override val displayName = "Chamber Light"
        override val capabilities = listOf(PowerDevice.Capability.Illuminate)
        override suspend fun turnOn() = setState(true)
        override suspend fun turnOff() = setState(false)
        // Reports off when the received status carries no LED section.
        override suspend fun isOn() = connection.eventHandler.withLastEventsReceived("Centauri2LightDevice") { _, status ->
            status.runtimeState.led?.isOn ?: false
        }

        // Re-reads the light state whenever a message arrives
        override fun isOnFlow(): Flow<Boolean> = connection.eventHandler.eventFlow("Centauri2LightDevice")
            .filterIsInstance<Event.MessageReceived>()
            .map { isOn() }

        // On sends power 1 with brightness 255, while off sends 0 for both, so brightness cannot
        // be set separately through this device.
        private suspend fun setState(on: Boolean) {
            connection.requestHandler.sendRequestWithResult(
                Centauri2Request(
                    method = Centauri2Request.Command.SetLight,
                    params = mapOf("power" to JsonPrimitive(if (on) 1 else 0), "brightness" to JsonPrimitive(if (on) 255 else 0))
                ),
            )
        }
    }
}
