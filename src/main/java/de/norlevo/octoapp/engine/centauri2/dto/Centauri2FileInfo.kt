/*
 * Holds one file entry decoded with kotlinx.serialization; every field defaults to null, so JSON
 * that lacks any key still decodes.
 */
package de.norlevo.octoapp.engine.centauri2.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The filename, createTime and storageMedia properties implement Centauri2FileRepresentation, and
 * only create_time and layer_count use snake_case JSON keys.
 */
@Serializable
data class Centauri2FileInfo(
    override val filename: String? = null,
    val uuid: String? = null,
    val size: Long? = null,
    @SerialName("create_time")
    override val createTime: Long? = null,
    @SerialName("layer_count")
    val layerCount: Int? = null,
    val thumbnail: String? = null,
    override val storageMedia: String? = null,
) : Centauri2FileRepresentation
