package de.norlevo.octoapp.base.usecase

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.engine.models.power.PowerDevice

/**
 * Turns the lights the user chose for automatic control on while a webcam is shown and off when it
 * is gone. Returns whether any light was switched.
 */
class HandleAutomaticLightEventUseCase(
    private val octoPreferences: OctoPreferences,
    private val getPowerDevicesUseCase: GetPowerDevicesUseCase,
) : UseCase<HandleAutomaticLightEventUseCase.Params, Boolean>() {

    override suspend fun doExecute(param: Params, logger: Logger): Boolean {
        val lights = octoPreferences.automaticLights
        if (lights.isEmpty()) return false
        val devices = getPowerDevicesUseCase.execute(
            GetPowerDevicesUseCase.Params(instanceId = param.instanceId, capabilities = listOf(PowerDevice.Capability.Illuminate))
        ).results.map { it.device }.filter { it.uniqueId in lights }
        devices.forEach {
            logger.i("${param.event}: switching ${it.uniqueId}")
            when (param.event) {
                Event.WebcamVisible -> it.turnOn()
                Event.WebcamGone -> it.turnOff()
            }
        }
        return devices.isNotEmpty()
    }

    data class Params(
        val instanceId: String,
        val event: Event,
    )

    enum class Event {
        WebcamVisible,
        WebcamGone,
    }
}
