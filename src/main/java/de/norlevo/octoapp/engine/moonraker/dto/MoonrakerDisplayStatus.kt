package de.norlevo.octoapp.engine.moonraker.dto

import kotlinx.serialization.Serializable

@Serializable
data class MoonrakerDisplayStatus(
    val progress: Float? = null,
    val message: String? = null,
) : MoonrakerStatusItem {
    // Fields missing in this update are taken from the previous display status, if there was one
    override fun backFillWithPrevious(previous: MoonrakerStatusItem): MoonrakerDisplayStatus {
        // A previous item of another status type casts to null, leaving missing fields null.
        val previousStatus = previous as? MoonrakerDisplayStatus
        return copy(
            progress = progress ?: previousStatus?.progress,
            message = message ?: previousStatus?.message
        )
    }
}
