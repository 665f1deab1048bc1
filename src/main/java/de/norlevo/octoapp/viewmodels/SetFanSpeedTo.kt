/*
 * Runs the fan speed use case with params, replacing only its target fan speed with fanSpeed
 * exactly as given.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.usecase.SetFanSpeedUseCase

suspend fun setFanSpeedTo(self: PowerDevicesControlsViewModelCore, params: SetFanSpeedUseCase.Param, fanSpeed: Float) {
    self.setFanSpeedUseCase.execute(params.copy(targetFanSpeed = fanSpeed))
}
