package de.norlevo.octoapp.base.data.models

import kotlin.time.Instant

/**
 * One line of the printer's serial log, with the time the app received it.
 */
data class SerialCommunication(
    val content: String,
    val date: Instant,
)
