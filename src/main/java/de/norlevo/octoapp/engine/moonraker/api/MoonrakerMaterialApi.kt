/*
 * Exposes Spoolman spools as materials and hands loading and activation to MoonrakerSpoolmanApi.
 */
package de.norlevo.octoapp.engine.moonraker.api

import de.norlevo.octoapp.engine.api.MaterialsApi
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings

/**
 * The spools of Spoolman, when Moonraker has its Spoolman component.
 */
class MoonrakerMaterialApi(
    private val spoolmanApi: MoonrakerSpoolmanApi,
) : MaterialsApi {

    /**
     * Each material id carries this provider id.
     */
    private val providerId = "spoolman"

    /**
     * Depends only on the settings having a Spoolman plugin entry; no request is made.
     */
    override suspend fun isMaterialManagerAvailable(settings: Settings) = settings.plugins.spoolman != null

    override suspend fun getMaterials(settings: Settings) = if (isMaterialManagerAvailable(settings)) {
        // Spools with archived set to true are left out, and a null value counts as not archived.
        // Spool id 7 becomes UniqueId("spoolman", "7").
        spoolmanApi.loadSpools().filter { it.archived != true }.map { Material(id = UniqueId(providerId = providerId, id = it.id.toString())) }
    } else {
        emptyList()
    }

    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String) =
        spoolmanApi.activateMaterial(uniqueMaterialId, extruderComponent)
}
