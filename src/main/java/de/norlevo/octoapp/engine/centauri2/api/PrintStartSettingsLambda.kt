/*
 * Collects the trays offered as filament choices from the last printer status, pairs each with its
 * canvas, and returns them together with the printer's auto-refill flag.
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status.CanvasEntry
import de.norlevo.octoapp.engine.centauri2.dto.framework.Centauri2Status.TrayInfo
import de.norlevo.octoapp.engine.models.event.Message

internal class PrintStartSettingsLambda : suspend (Message.Current, Centauri2Status) -> Pair<List<Pair<CanvasEntry, TrayInfo>>, Boolean> {

    override suspend fun invoke(current: Message.Current, status: Centauri2Status): Pair<List<Pair<CanvasEntry, TrayInfo>>, Boolean> {
        // Missing canvas info or tray lists yield an empty list rather than failing.
        val trays = status.runtimeState.canvasInfo?.canvasList.orEmpty().flatMap { canvas -> canvas.trayList.orEmpty().map { canvas to it } }
        val preselect = trays.filter { it.second.isLoaded || it.second.isActive }
        // Auto refill reads as on when the status has no canvas info.
        return preselect to (status.runtimeState.canvasInfo?.autoRefill ?: true)
    }
}
