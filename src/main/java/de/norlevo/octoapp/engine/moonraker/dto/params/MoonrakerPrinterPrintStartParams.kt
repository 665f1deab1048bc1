package de.norlevo.octoapp.engine.moonraker.dto.params

import kotlinx.serialization.Serializable

/**
 * filename has no default, so decoding fails when it is absent.
 */
@Serializable
data class MoonrakerPrinterPrintStartParams(
    val filename: String
)
