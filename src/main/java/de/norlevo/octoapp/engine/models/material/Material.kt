/*
 * A material, identified only by an id unique across providers.
 */
package de.norlevo.octoapp.engine.models.material

import de.norlevo.octoapp.engine.models.UniqueId

data class Material(
    val id: UniqueId,
)
