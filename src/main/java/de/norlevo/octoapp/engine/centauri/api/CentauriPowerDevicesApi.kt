/*
 * Exposes the printer's chamber light as a switchable power device. getDevices returns one device
 * whose on and off commands go through the connection's request handler. Its state is read from
 * the connection's event handler status, where a SecondLight value of 1 means on. A missing light
 * status counts as off.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.PowerDevicesApi
import de.norlevo.octoapp.engine.centauri.connection.CentauriConnection
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriRequest
import de.norlevo.octoapp.engine.centauri.dto.framework.CentauriStatus
import de.norlevo.octoapp.engine.models.power.PowerDevice
import de.norlevo.octoapp.engine.models.settings.Settings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class CentauriPowerDevicesApi(private val connection: CentauriConnection) : PowerDevicesApi {
    /**
     * Settings and availablePlugins are not used, so the list always holds exactly the chamber
     * light.
     */
    override suspend fun getDevices(settings: Settings, availablePlugins: Map<String, String>): List<PowerDevice> = listOfNotNull(
        CentauriPowerDevice(id = CentauriPowerDevice.ChamberLight, connection = connection),
    )

    private data class CentauriPowerDevice(
        override val id: String,
        private val connection: CentauriConnection,
    ) : PowerDevice {


        override val pluginId = "centauri"
        override val pluginDisplayName = "Centauri"
        override val capabilities = listOf(PowerDevice.Capability.Illuminate)
        // Any id other than ChamberLight falls back to the generic name.
        override val displayName = when (id) {
            ChamberLight -> "Chamber Light"
            else -> "Unknown light"
        }

        override suspend fun turnOn() = setState(on = true)

        override suspend fun turnOff() = setState(on = false)

        // Reads the last received status under a caller label; a null lightStatus or any value
        // other than 1 yields false.
        override suspend fun isOn() = connection.eventHandler.withLastEventsReceived("CentauriPowerDeviceApi") { _, status ->
            status.status.lightStatus?.secondLight == 1
        }

        // Maps every status emission to a Boolean using the same SecondLight rule as isOn.
        override fun isOnFlow(): Flow<Boolean> = connection.eventHandler.status.map { status ->
            status.status.lightStatus?.secondLight == 1
        }

        private fun CentauriStatus.isOn() = status.lightStatus?.secondLight == 1

        private suspend fun setState(on: Boolean) {
            // Send command
            connection.requestHandler.run {
                // Requests are sent in sequence: the write first, then the status push. For
                // example, on = true sends SecondLight 1 and on = false sends 0.
                sendElegooRequest(
                    CentauriRequest(
                        method = CentauriRequest.Command.SetValues,
                        params = mapOf(
                            "LightStatus" to buildJsonObject { put("SecondLight", JsonPrimitive(if (on) 1 else 0)) }
                        )
                    )
                )

                // Fetch latest value
                sendElegooRequest(CentauriRequest(method = CentauriRequest.Command.PushStatus))
            }
        }

        companion object {
            /**
             * This id is what getDevices assigns and what displayName matches against.
             */
            const val ChamberLight = "chamber_light"
        }
    }
}
