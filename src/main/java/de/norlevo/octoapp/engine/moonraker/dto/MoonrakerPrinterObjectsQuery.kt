package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.framework.json.PythonInstantSerializer
import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerPrinterObjectsQueryStatusItemSerializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Either field may be absent and then decodes to null.
 */
@Serializable
data class MoonrakerPrinterObjectsQuery(
    @Serializable(with = PythonInstantSerializer::class)
    val eventtime: Instant? = null,
    val status: StatusItems? = null,
) {

    /**
     * Implements Map by delegation, so callers look up status items by object name directly.
     */
    @Serializable(with = MoonrakerPrinterObjectsQueryStatusItemSerializer::class)
    data class StatusItems(val items: Map<String, MoonrakerStatusItem> = emptyMap()) :
        Map<String, MoonrakerStatusItem> by items
}
