/*
 * Decodes one Moonraker subscription update, pairing the event time with the printer object status
 * it reports.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "eventtime" value is decoded by PythonInstantSerializer, and a missing "status" becomes an
 * empty StatusItems.
 */
@Serializable
internal data class MoonrakerSubscriptionResult(
    @SerialName("eventtime")
    @Serializable(with = PythonInstantSerializer::class)
    val eventTime: Instant,
    @SerialName("status")
    val items: MoonrakerPrinterObjectsQuery.StatusItems = MoonrakerPrinterObjectsQuery.StatusItems(),
)
