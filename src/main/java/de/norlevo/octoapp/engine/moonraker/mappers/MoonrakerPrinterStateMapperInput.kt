/*
 * Holds the optional print stats and webhooks status that the printer-state map function combines
 * into one state.
 */
package de.norlevo.octoapp.engine.moonraker.mappers

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrintStats
import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerWebhooks

data class MoonrakerPrinterStateMapperInput(
    val stats: MoonrakerPrintStats? = null,
    val webhooks: MoonrakerWebhooks? = null
)
