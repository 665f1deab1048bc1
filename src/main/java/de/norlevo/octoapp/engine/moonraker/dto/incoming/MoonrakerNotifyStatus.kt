/*
 * Models an incoming status notification that carries printer object status items and an event
 * time, decoded through a custom serializer.
 */
package de.norlevo.octoapp.engine.moonraker.dto.incoming

import de.norlevo.octoapp.engine.moonraker.dto.MoonrakerPrinterObjectsQuery
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerNotifyStatusSerializer
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * The defaults are an empty StatusItems map and Instant.DISTANT_PAST, which apply whenever those
 * values are not supplied at construction.
 */
@Serializable(with = MoonrakerNotifyStatusSerializer::class)
data class MoonrakerNotifyStatus(
    val jsonrpc: String? = null,
    val method: String? = null,
    val items: MoonrakerPrinterObjectsQuery.StatusItems = MoonrakerPrinterObjectsQuery.StatusItems(emptyMap()),
    val eventTime: Instant = Instant.DISTANT_PAST,
) : MoonrakerIncomingMessage
