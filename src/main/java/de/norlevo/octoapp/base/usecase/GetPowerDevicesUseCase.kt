/*
 * Loads a printer's settings and asks its power devices API for the devices. It narrows the list
 * by unique id and by capability. Each device is then paired with a function that builds a flow of
 * its on/off or colour state on demand.
 */
package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.network.PrinterEngineProvider
import de.norlevo.octoapp.engine.models.power.PowerDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Lists the power devices of a printer, all of them, those with one of [Params.capabilities] or the
 * one whose unique id is [Params.power]. Each result can observe its device's state.
 */
class GetPowerDevicesUseCase(
    private val printerEngineProvider: PrinterEngineProvider,
) : UseCase<GetPowerDevicesUseCase.Params, GetPowerDevicesUseCase.Result>() {

    override suspend fun doExecute(param: Params, logger: Logger): Result {
        val engine = printerEngineProvider.printer(param.instanceId)
        val settings = engine.settingsApi.getSettings()
        // Every value of internalExtras is replaced by an empty string, keeping the keys. A null
        // filter lets every device through, and the two filters combine with AND. For example,
        // power "plugin:1" together with a capability list keeps that device only if it has one of
        // those capabilities.
        val devices = engine.powerDevicesApi.getDevices(settings, settings.internalExtras.mapValues { "" })
            .filter { param.power == null || it.uniqueId == param.power }
            .filter { d -> param.capabilities == null || d.capabilities.any { it in param.capabilities } }
        logger.d("Found ${devices.size} devices: ${devices.map { it.uniqueId }}")
        // state is a function, so no state flow is created until a caller invokes it.
        return Result(results = devices.map { DeviceResult(device = it, state = { it.stateFlow() }) })
    }

    /**
     * Devices with any RGBW control method report colours, and a null colour becomes Unknown. All
     * other devices map on/off, with null as Unknown.
     */
    private fun PowerDevice.stateFlow(): Flow<PowerState> = if (controlMethods.any { it is PowerDevice.ControlMethod.RgbwColor }) {
        colorFlow().map { it?.let(PowerState::Color) ?: PowerState.Unknown }
    } else {
        isOnFlow().map {
            when (it) {
                true -> PowerState.On
                false -> PowerState.Off
                null -> PowerState.Unknown
            }
        }
    }

    data class Params(
        val instanceId: String,
        val capabilities: List<PowerDevice.Capability>? = null,
        val power: String? = null,
    )

    data class Result(val results: List<DeviceResult>)

    data class DeviceResult(
        val device: PowerDevice,
        val state: (() -> Flow<PowerState>)?,
    )

    sealed class PowerState {
        data object On : PowerState()
        data object Off : PowerState()
        data object Unknown : PowerState()
        /**
         * Holds the RGBW values the device reports.
         */
        data class Color(val colors: List<PowerDevice.RgbwColor>) : PowerState()
    }
}

/**
 * Tells devices of different plugins apart that share an id.
 */
val PowerDevice.uniqueId get() = "$pluginId:$id"
