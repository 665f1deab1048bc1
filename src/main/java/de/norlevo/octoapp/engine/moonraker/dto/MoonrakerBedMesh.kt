/*
 * Models a Moonraker bed mesh status object decoded from JSON, with every field optional so
 * partial updates still parse. backFillWithPrevious merges such an update onto the last known
 * state.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class MoonrakerBedMesh(
    @SerialName("mesh_matrix") val meshMatrix: List<List<Float>>? = null,
    @SerialName("mesh_max") val meshMax: List<Float>? = null,
    @SerialName("mesh_min") val meshMin: List<Float>? = null,
    @SerialName("probed_matrix") val probedMatrix: List<List<Float>>? = null,
    @SerialName("profile_name") val profileName: String? = null,
    @SerialName("profiles") val profiles: Map<String, Profile>? = null,
) : MoonrakerStatusItem {

    /**
     * Each field keeps its new non-null value, else takes the previous one; if previous is not a
     * MoonrakerBedMesh, the safe cast gives null. Example: an update carrying only profileName
     * keeps the earlier meshMatrix.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerStatusItem = copy(
        meshMatrix = meshMatrix ?: (previous as? MoonrakerBedMesh)?.meshMatrix,
        meshMax = meshMax ?: (previous as? MoonrakerBedMesh)?.meshMax,
        meshMin = meshMin ?: (previous as? MoonrakerBedMesh)?.meshMin,
        probedMatrix = probedMatrix ?: (previous as? MoonrakerBedMesh)?.probedMatrix,
        profileName = profileName ?: (previous as? MoonrakerBedMesh)?.profileName,
        profiles = profiles ?: (previous as? MoonrakerBedMesh)?.profiles,
    )

    /**
     * mesh_params stays as raw JSON primitives, so numeric and string values both decode without
     * naming each key.
     */
    @Serializable
    data class Profile(
        @SerialName("mesh_params") val meshParams: Map<String, JsonPrimitive>? = null,
        @SerialName("points") val points: List<List<Float>>? = null,
    )
}
