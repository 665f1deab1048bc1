package de.norlevo.octoapp.base.data.models

import kotlin.time.Instant

/**
 * One line of the printer's serial log: [id] counts the lines the app received, [date] is when it
 * received the line and [serverDate] the printer's time then. A [resetPoint] starts the log anew:
 * the lines before it are replaced by it and those after it.
 */
data class SerialCommunication(
    val id: Int,
    val content: String,
    val date: Instant,
    val serverDate: Instant,
    val resetPoint: Boolean = false,
)
