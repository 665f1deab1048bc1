/*
 * Carries the file path, position, size, active flag and progress of a status update.
 * backFillWithPrevious merges each field separately, so a partial update keeps the earlier values
 * it omits.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerVirtualSdCard(
    @SerialName("file_path")
    val filePath: String? = null,
    @SerialName("file_position")
    val filePosition: Double? = null,
    @SerialName("file_size")
    val fileSize: Double? = null,
    @SerialName("is_active")
    val isActive: Boolean? = null,
    @SerialName("progress")
    val progress: Double? = null
) : MoonrakerStatusItem {

    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerVirtualSdCard {
        // If the previous item is of another type, prev is null and absent fields stay null.
        val prev = previous as? MoonrakerVirtualSdCard
        // For example, an update with only progress 0.5 keeps the earlier filePath and isActive.
        return copy(
            filePath = filePath ?: prev?.filePath,
            filePosition = filePosition ?: prev?.filePosition,
            fileSize = fileSize ?: prev?.fileSize,
            isActive = isActive ?: prev?.isActive,
            progress = progress ?: prev?.progress
        )
    }
}
