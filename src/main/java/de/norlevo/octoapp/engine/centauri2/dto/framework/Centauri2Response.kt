/*
 * Carries one printer reply: the id of the request it answers, its raw text and any failure.
 */
package de.norlevo.octoapp.engine.centauri2.dto.framework

import de.norlevo.octoapp.engine.framework.connection.PrinterResponse

data class Centauri2Response(
    override val requestId: String,
    override val exception: Exception?,
    override val raw: String,
) : PrinterResponse
