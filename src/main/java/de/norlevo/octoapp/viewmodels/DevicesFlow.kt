/*
 * Wraps a fan-list flow so that each fan list arrives as the device-state list produced by the
 * core's map extension.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DevicesFlow(
    private val flow: Flow<List<TuneState.Fan>>,
    private val core: PowerDevicesControlsViewModelCore,
) : Flow<List<PowerDevicesControlsViewModelCore.State.Device>> {
    /**
     * Emitting inside the upstream collect means each list is mapped and delivered before the next
     * is read.
     */
    override suspend fun collect(collector: FlowCollector<List<PowerDevicesControlsViewModelCore.State.Device>>) =
        flow.collect { collector.emit(with(core) { it.map() }) }
}
