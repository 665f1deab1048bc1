/*
 * Lists the materials a printer's material manager offers, given its settings, and activates one
 * by its id for an extruder component.
 */
package de.norlevo.octoapp.engine.api

import de.norlevo.octoapp.engine.models.UniqueId
import de.norlevo.octoapp.engine.models.material.Material
import de.norlevo.octoapp.engine.models.settings.Settings

interface MaterialsApi {
    suspend fun isMaterialManagerAvailable(settings: Settings): Boolean
    suspend fun getMaterials(settings: Settings): List<Material>
    suspend fun activateMaterial(uniqueMaterialId: UniqueId, extruderComponent: String)
}
