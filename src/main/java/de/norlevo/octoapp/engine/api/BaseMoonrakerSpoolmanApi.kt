package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.dto.SpoolmanSpool
import de.norlevo.octoapp.engine.models.UniqueId

/**
 * Spoolman reached through Moonraker: the spools, and which spool is selected for which extruder.
 */
abstract class BaseMoonrakerSpoolmanApi {
    abstract suspend fun getToolIndex(extruderComponent: String): Int
    abstract suspend fun loadSelection(): Map<String, Int?>
    abstract suspend fun loadSpools(): List<SpoolmanSpool>
    abstract suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String)
}
