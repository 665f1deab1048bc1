package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * The devices' latest states together, once each device has told its first.
 */
internal class DevicesCombinedFlow(
    private val flowArray: Array<Flow<PowerDevicesControlsViewModelCore.State.Device>>
) : Flow<List<PowerDevicesControlsViewModelCore.State.Device>> {
    override suspend fun collect(collector: FlowCollector<List<PowerDevicesControlsViewModelCore.State.Device>>) =
        combine(flowArray.asList()) { it.toList() }.collect(collector)
}
