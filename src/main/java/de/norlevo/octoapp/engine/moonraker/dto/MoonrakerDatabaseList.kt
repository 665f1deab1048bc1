/*
 * Models a list of database namespace names; an absent field decodes as null.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerDatabaseList(
    @SerialName("namespaces") val namespaces: List<String>? = null
)
