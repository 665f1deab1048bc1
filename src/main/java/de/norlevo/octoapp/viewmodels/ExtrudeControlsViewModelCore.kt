package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.usecase.ExtrudeFilamentUseCase
import de.norlevo.octoapp.base.usecase.execute
import de.norlevo.octoapp.engine.models.system.SystemInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Extrudes (or with a negative length retracts) filament on printers that take a length, at the
 * speed of the printer profile's E axis; the lengths used recently are offered again. Failures go
 * to [errors].
 */
class ExtrudeControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    private val graph = SharedBaseInjector.get()
    private val extrudeFilamentUseCase = graph.extrudeFilamentUseCase()
    private val getExtrusionShortcutsUseCase = graph.getExtrusionShortcutsUseCase()

    val state: Flow<State> = combine(
        graph.printerConfigRepository.instanceInformationFlow(instanceId),
        flow { emitAll(getExtrusionShortcutsUseCase.execute()) },
    ) { config, shortcuts ->
        State(
            visible = config?.systemInfo?.capabilities?.contains(SystemInfo.Capability.ExtrudeFilamentDistance) == true,
            shortcuts = shortcuts,
        )
    }

    suspend fun extrude(lengthMm: Float) {
        try {
            val speed = graph.printerConfigRepository[instanceId]?.activeProfile?.axes?.e?.speed ?: DefaultSpeedMmMin
            extrudeFilamentUseCase.execute(ExtrudeFilamentUseCase.Param(extrudeLengthMm = lengthMm, speedMmMin = speed, instanceId = instanceId))
        } catch (e: Exception) {
            reportException(e)
        }
    }

    data class State(val visible: Boolean, val shortcuts: List<Float>)

    private companion object {
        const val DefaultSpeedMmMin = 300f
    }
}
