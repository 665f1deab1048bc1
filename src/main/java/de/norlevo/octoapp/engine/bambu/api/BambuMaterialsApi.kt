/*
 * Reports that no material manager exists for Bambu printers and rejects material listing and
 * activation with an IllegalStateException.
 */
package de.norlevo.octoapp.engine.bambu.api

import de.norlevo.octoapp.engine.api.MaterialsApi
import de.norlevo.octoapp.engine.bambu.connection.BambuRequestHandler
import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings

class BambuMaterialsApi internal constructor(
    private val requestHandler: BambuRequestHandler
) : MaterialsApi {

    /**
     * Always false, so callers that check this first never reach the two throwing methods below.
     */
    override suspend fun isMaterialManagerAvailable(settings: Settings) = false

    override suspend fun getMaterials(settings: Settings): List<Material> = throw IllegalStateException("Not supported on Bambu")

    override suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String): Unit = throw IllegalStateException("Not supported on Bambu")
}
