/*
 * Models a screws-tilt-adjust status item that a custom serializer decodes, holding per-key Result
 * entries and a maximum deviation; partial updates are merged into the prior state.
 */
package de.norlevo.octoapp.engine.moonraker.dto

import de.norlevo.octoapp.engine.moonraker.serializer.MoonrakerScrewsTiltAdjustSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = MoonrakerScrewsTiltAdjustSerializer::class)
data class MoonrakerScrewsTiltAdjust(
    val results: Map<String, Result>? = null,
    val maxDeviation: Float? = null,
    ) : MoonrakerStatusItem {

    /**
     * Each null field takes the previous value, so a null maxDeviation over a previous 0.1 gives
     * 0.1; a previous item of another type changes nothing.
     */
    override fun backFillWithPrevious(previous: MoonrakerStatusItem) = previous.let {
        val p = it as? MoonrakerScrewsTiltAdjust
        copy(
            results = results ?: p?.results,
            maxDeviation = maxDeviation ?: p?.maxDeviation
        )
    }

    @Serializable
    data class Result(
        val z: Double,
        val sign: String,
        val adjust: String,
        @SerialName("is_base") val isBase: Boolean,
    )
}
