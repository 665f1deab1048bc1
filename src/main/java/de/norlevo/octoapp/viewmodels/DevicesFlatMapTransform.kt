/*
 * Turns a list of device results into a device-state flow built by the core and forwards every
 * emission of that flow to the collector.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.usecase.GetPowerDevicesUseCase
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class DevicesFlatMapTransform(private val core: PowerDevicesControlsViewModelCore) {
    suspend operator fun FlowCollector<List<PowerDevicesControlsViewModelCore.State.Device>>.invoke(list: List<GetPowerDevicesUseCase.DeviceResult>) =
        emitAll(with(core) { list.devicesFlow() })
}
