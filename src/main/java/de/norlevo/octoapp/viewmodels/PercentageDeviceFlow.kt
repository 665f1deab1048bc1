/*
 * Exposes an untyped source flow as a flow of devices: each collect call subscribes to the source
 * through a new PercentageDeviceCollector, which emits one rebuilt device per source value.
 */
package de.norlevo.octoapp.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PercentageDeviceFlow(
    private val source: Flow<*>,
    private val base: PowerDevicesControlsViewModelCore.State.Device,
    private val stateBase: PowerDevicesControlsViewModelCore.State.Device.DeviceState.Percentage
) : Flow<PowerDevicesControlsViewModelCore.State.Device> {
    override suspend fun collect(collector: FlowCollector<PowerDevicesControlsViewModelCore.State.Device>) {
        source.collect(
            PercentageDeviceCollector(
                collector,
                base,
                stateBase
            )
        )
    }
}
