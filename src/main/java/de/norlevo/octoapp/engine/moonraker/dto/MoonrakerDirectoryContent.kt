/*
 * Holds a decoded Moonraker directory listing, with subdirectories, file metadata, disk usage and
 * root info, each optional.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a response that lacks a key still decodes, and snake_case
 * keys map to camelCase names.
 */
@Serializable
data class MoonrakerDirectoryContent(
  val dirs: List<MoonrakerDirectory>? = null,
  @SerialName("disk_usage")
  val diskUsage: DiskUsage? = null,
  val files: List<MoonrakerFileMetadata>? = null,
  @SerialName("root_info")
  val rootInfo: RootInfo? = null,
) {
  /**
   * Long fields hold values above 2,147,483,647.
   */
  @Serializable
  data class DiskUsage(
    val free: Long? = null,
    val total: Long? = null,
    val used: Long? = null,
  )

  @Serializable
  data class File(
    val filename: String? = null,
    val modified: Double? = null,
    val permissions: String? = null,
    val size: Int? = null,
  )

  @Serializable
  data class RootInfo(
    val name: String? = null,
    val permissions: String? = null,
  )
}
