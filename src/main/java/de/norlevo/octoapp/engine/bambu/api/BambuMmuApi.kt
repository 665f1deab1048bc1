/*
 * Sends AMS slot commands as BambuRequest messages through the connection's request handler,
 * turning each unit and slot pair into one flat slot index. Loading sends that index with the
 * fixed temperature. Unloading sends no slot. Ejecting uses the MmuApi default, and turning on
 * auto-refill throws.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.MmuApi
import de.norlevo.octoapp.engine.bambu.connection.BambuConnection
import de.norlevo.octoapp.engine.bambu.dto.framework.BambuRequest
import kotlinx.serialization.json.JsonPrimitive

/**
 * [MmuApi] implementation for Bambu printers with an AMS (Automatic Material System).
 * Slots are addressed as: global_slot = unitId * 4 + slotId.
 * Temperatures for loading are fixed at 220°C.
 */
internal class BambuMmuApi(private val connection: BambuConnection) : MmuApi {

    override suspend fun loadSlot(unitId: Int, slotId: Int) {
        // For example, unit 1 and slot 2 give global slot 6.
        val globalSlot = globalSlotIndex(unitId, slotId)
        connection.requestHandler.sendRequestWithResult(
            BambuRequest(
                method = "print.ams_change_filament",
                params = mapOf(
                    "target" to JsonPrimitive(globalSlot),
                    "curr_temp" to JsonPrimitive(DEFAULT_NOZZLE_TEMP),
                    "tar_temp" to JsonPrimitive(DEFAULT_NOZZLE_TEMP),
                ),
            ),
            false,
        )
    }

    /**
     * The unitId and slotId are not sent; the unload request carries no parameters.
     */
    override suspend fun unloadSlot(unitId: Int, slotId: Int) {
        connection.requestHandler.sendRequestWithResult(
            BambuRequest(
                method = "print.ams_unload",
            ),
            false,
        )
    }

    override suspend fun ejectSlot(unitId: Int, slotId: Int): Unit = super.ejectSlot(unitId, slotId)

    override suspend fun setAutoRefill(enabled: Boolean) {
        // Callers must catch this exception, because any call to this method throws it.
        throw UnsupportedOperationException("Auto-refill is not supported on Bambu AMS")
    }

    /**
     * This assumes four slots per unit, so slotId is expected in 0..3. Outside that range, indices
     * from different units collide; for example, unit 0 slot 4 and unit 1 slot 0 both give 4.
     */
    private fun globalSlotIndex(unitId: Int, slotId: Int): Int = unitId * 4 + slotId

    companion object {
        private const val DEFAULT_NOZZLE_TEMP = 220
    }
}
