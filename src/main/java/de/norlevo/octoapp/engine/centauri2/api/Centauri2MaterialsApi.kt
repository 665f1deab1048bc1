/*
 * Reports that the Centauri 2 has no material manager; fetching or activating materials fails with
 * IllegalStateException through error().
 */
package de.norlevo.octoapp.engine.centauri2.api

import de.norlevo.octoapp.engine.api.MaterialsApi
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings

class Centauri2MaterialsApi : MaterialsApi {
    override suspend fun isMaterialManagerAvailable(settings: Settings) = false
    /**
     * Callers should check isMaterialManagerAvailable first, since this always throws.
     */
    override suspend fun getMaterials(settings: Settings): List<Material> = error("Not supported on Centauri 2")
    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String) =
        error("Not supported on Centauri 2")
}
