package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.MmuApi

/**
 * The printer's material units are its canvases, their slots the trays.
 */
class Centauri2MmuApi(private val canvasApi: Centauri2CanvasApi) : MmuApi {
    override suspend fun loadSlot(unitId: Int, slotId: Int) = canvasApi.loadFilament(canvasId = unitId, trayId = slotId)

    override suspend fun unloadSlot(unitId: Int, slotId: Int) = canvasApi.unloadFilament(canvasId = unitId, trayId = slotId)

    override suspend fun setAutoRefill(enabled: Boolean) = canvasApi.setAutoRefill(enable = enabled)
}
