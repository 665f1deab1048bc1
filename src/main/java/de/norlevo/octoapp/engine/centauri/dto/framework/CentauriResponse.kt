/*
 * Holds the raw reply text with the id of the request it answers, plus an optional exception and
 * timestamp.
 */
package de.norlevo.octoapp.engine.centauri.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterResponse
import kotlin.time.Instant

data class CentauriResponse(
    override val requestId: String,
    override val exception: Exception?,
    override val raw: String,
    val timestamp: Instant?
) : PrinterResponse
