/*
 * State combines three flows, two of them built on the same passive message flow for this
 * instance: one tells whether print objects are present, one gives the render parameters from the
 * instance's configuration, and one gives the object list. distinctUntilChanged drops a state
 * equal to the previous one. cancelObject makes one use case call for each tap, and any Exception
 * goes to reportException, so the caller never sees it.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.usecase.CancelObjectUseCase
import de.norlevo.octoapp.engine.models.printer.PrinterProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The objects of the running print, for cancelling one of them: shown while the printer reports
 * print objects, on the bed of the printer's profile; excluded objects count as cancelled.
 */
class CancelObjectViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    data class RenderParams(
        val printBed: GcodeNativeCanvas.Image,
        val printBedDepth: Float,
        val printBedWidth: Float,
        val centerOrigin: Boolean,
    ) {
        companion object {
            /**
             * Fallback parameters built from a default-constructed Volume, with a rectangular bed;
             * centerOrigin is true only when that default origin is Center.
             */
            val empty = PrinterProfile.Volume().let {
                RenderParams(GcodeNativeCanvas.Image.PrintBedRectangular, it.depth, it.width, it.origin == PrinterProfile.Origin.Center)
            }
        }
    }

    data class PrintObject(
        val objectId: String,
        val label: String,
        val center: Pair<Float, Float>?,
        val cancelled: Boolean,
    )

    data class State(
        val visible: Boolean,
        val renderParams: RenderParams,
        val objects: List<PrintObject>,
    )

    private val printerEngineProvider = SharedBaseInjector.get().printerEngineProvider
    private val cancelObjectUseCase = SharedBaseInjector.get().cancelObjectUseCase()
    private val messages = printerEngineProvider.passiveCurrentMessageFlow(tag = "cancel-object", instanceId = instanceId)

    /**
     * A message without print objects yields an empty list, not null, and an object counts as
     * cancelled when its id is in the excluded set.
     */
    val state: Flow<State> = combine(
        HasPrintObjectsFlow(messages),
        RenderParamsFlow(SharedBaseInjector.get().printerConfigRepository.instanceInformationFlow(instanceId)),
        messages.map { current ->
            current.printObjects?.let { objects ->
                objects.objects.map { PrintObject(objectId = it.id, label = it.name, center = it.center, cancelled = it.id in objects.excluded) }
            }.orEmpty()
        },
        ::State,
    ).distinctUntilChanged()

    /**
     * The caller gets no exception: a failing use case is handed to reportException.
     */
    suspend fun cancelObject(objectId: String) {
        try {
            cancelObjectUseCase.execute(CancelObjectUseCase.Params(instanceId = instanceId, objectId = objectId))
        } catch (e: Exception) {
            reportException(e)
        }
    }
}
