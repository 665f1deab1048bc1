package de.norlevo.octoapp.engine.moonraker.dto

inline fun <reified T : MoonrakerStatusItem> Map<String, MoonrakerStatusItem?>.getItem(item: String) = this[item] as? T

// Use previous data to fill in the gaps.
fun MoonrakerPrinterObjectsQuery.StatusItems.backFillWith(previous: MoonrakerPrinterObjectsQuery.StatusItems): MoonrakerPrinterObjectsQuery.StatusItems {
    // Keys only in previous carry over unchanged; for shared keys, a null entry takes the previous
    // item, otherwise the two are merged.
    val defaultValues = items + previous.filter { !items.containsKey(it.key) }
    val backFilledItems = defaultValues.mapValues {
        if (it.value == null) {
            previous.items[it.key]
        } else {
            val previousItem = previous.items[it.key]
            if (previousItem != null) it.value?.backFillWithPrevious(previousItem) else it.value
        }
    }

    return MoonrakerPrinterObjectsQuery.StatusItems(backFilledItems)
}
