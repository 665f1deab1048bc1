/*
 * Models a printer objects query reply: an optional event time read by a Python-style instant
 * serializer, and status items kept as a map of names to items. Typed lookup reads one entry, and
 * backFillWith merges a fresh partial map over an earlier one.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerPrinterObjectsQueryStatusItemSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class MoonrakerPrinterObjectsQuery(
    @Serializable(with = PythonInstantSerializer::class)
    val eventtime: Instant? = null,
    val status: StatusItems? = null,
) {

    @Serializable(with = MoonrakerPrinterObjectsQueryStatusItemSerializer::class)
    data class StatusItems(val items: Map<String, MoonrakerStatusItem?> = emptyMap()) :
        Map<String, MoonrakerStatusItem?> by items
}

/**
 * Yields null when the key is absent, maps to null, or holds another subtype, since the safe cast
 * hides mismatches.
 */
inline fun <reified T : MoonrakerStatusItem> Map<String, MoonrakerStatusItem?>.getItem(item: String) = this[item] as? T

// Use previous data to fill in the gaps.
fun MoonrakerPrinterObjectsQuery.StatusItems.backFillWith(previous: MoonrakerPrinterObjectsQuery.StatusItems): MoonrakerPrinterObjectsQuery.StatusItems {
    // Adds keys found only in previous, so current entries are never overwritten at this step.
    val defaultValues = items + previous.filter { !items.containsKey(it.key) }
    val backFilledItems = defaultValues.mapValues {
        if (it.value == null) {
            previous.items[it.key]
        } else {
            val previousItem = previous.items[it.key]
            // A non-null current item is passed to backFillWithPrevious only when previous has
            // that key; otherwise it is kept as is.
            if (previousItem != null) it.value?.backFillWithPrevious(previousItem) else it.value
        }
    }

    return MoonrakerPrinterObjectsQuery.StatusItems(backFilledItems)
}
