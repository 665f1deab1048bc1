package de.norlevo.octoapp.viewmodels

import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityChangeCollector(
    private val downstream: FlowCollector<Unit>,
    private val core: BaseOrchestratorViewModelCore,
) : FlowCollector<Pair<Pair<*, *>?, String?>> {
    override suspend fun emit(value: Pair<Pair<*, *>?, String?>) {
        // The trigger is only logged, while the instance id picks which printer engine gets notified.
        val (trigger, instanceId) = value
        Napier.e(tag = core.tag, message = "Reporting connectivity change to $instanceId (trigger=$trigger) [BaseUrl]")
        val engine = core.printerProvider.printer(instanceId ?: return)
        // The engine is notified before Unit goes downstream, so downstream work sees the change
        // already reported.
        engine.notifyConnectionChange()
        downstream.emit(Unit)
    }
}
