package de.norlevo.octoapp.engine.api

/**
 * A multi-material unit (e.g. an AMS): units hold slots, both counted from 0.
 */
interface MmuApi {
    suspend fun loadSlot(unitId: Int, slotId: Int)
    suspend fun unloadSlot(unitId: Int, slotId: Int)
    suspend fun ejectSlot(unitId: Int, slotId: Int): Unit = throw UnsupportedOperationException("Ejecting is not supported")
    suspend fun setAutoRefill(enabled: Boolean)
}
