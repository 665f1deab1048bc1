/*
 * Pairs a request id with the raw reply text and an optional exception.
 */
package de.norlevo.octoapp.engine.bambu.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterResponse

data class BambuResponse(
    override val requestId: String,
    override val exception: Exception?,
    override val raw: String,
) : PrinterResponse
