/*
 * Runs the fan speed use case with params, replacing only its target fan speed with 0F.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.usecase.SetFanSpeedUseCase

suspend fun setFanSpeedOff(self: PowerDevicesControlsViewModelCore, params: SetFanSpeedUseCase.Param) {
    self.setFanSpeedUseCase.execute(params.copy(targetFanSpeed = 0F))
}
