/*
 * Reports the material manager as unavailable, and both material operations throw
 * IllegalStateException through error, so callers need to check isMaterialManagerAvailable before
 * calling them.
 */
package de.norlevo.octoapp.engine.centauri.api

import de.norlevo.octoapp.engine.api.MaterialsApi
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings

class CentauriMaterialsApi : MaterialsApi {
    override suspend fun isMaterialManagerAvailable(settings: Settings) = false
    override suspend fun getMaterials(settings: Settings): List<Material> = error("Not supported on Elegoo")
    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String) =
        error("Not supported on Elegoo")
}
