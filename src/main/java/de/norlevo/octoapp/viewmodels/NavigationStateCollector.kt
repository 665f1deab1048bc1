package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.data.models.getColors
import de.norlevo.octoapp.engine.models.system.SystemInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Clock
import kotlin.time.Instant

class NavigationStateCollector(
    private val collector: FlowCollector<Pair<BaseOrchestratorViewModelCore.NavigationState, Instant>>
) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        collector.emit(
            value.let { input ->
                val result = when {
                    // A missing configuration means no active printer, so it always maps to Login.
                    input == null -> BaseOrchestratorViewModelCore.NavigationState.Login
                    else -> {
                        // Absent system info falls back to a default SystemInfo. The companion
                        // counts as connected only when the printer reports it installed (the
                        // engines tell so only while it is seen), so missing settings read as false.
                        BaseOrchestratorViewModelCore.NavigationState.Active(
                            instanceId = input.id,
                            colors = input.getColors(),
                            label = input.label,
                            companionPluginInstalled = input.hasPlugin("octoapp", "2.0.0"),
                            companionPluginConnected = input.settings?.plugins?.octoAppCompanion?.installed == true,
                            systemInfo = input.systemInfo ?: SystemInfo()
                        )
                    }
                }

                // The instant is read when each value is mapped, not when the configuration itself
                // changed.
                result to Clock.System.now()
            }
        )
    }
}
