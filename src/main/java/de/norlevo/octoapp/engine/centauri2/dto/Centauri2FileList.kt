/*
 * Holds a deserialized file listing; a missing file_list becomes an empty list and total stays
 * null.
 */
package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Centauri2FileList(
    @SerialName("file_list")
    val fileList: List<Centauri2FileInfo> = emptyList(),
    val total: Int? = null,
)
