package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.engine.models.tune.TuneState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class DevicesFlatMapTransform(private val core: PowerDevicesControlsViewModelCore) {
    /**
     * `devicesFlow` is an extension defined inside the core, so it needs the core in scope to be
     * called.
     */
    suspend operator fun FlowCollector<List<PowerDevicesControlsViewModelCore.State.Device>>.invoke(list: List<TuneState.Fan>) =
        emitAll(with(core) { list.devicesFlow() })
}
