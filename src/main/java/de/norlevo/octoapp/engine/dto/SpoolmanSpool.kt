/*
 * Holds a spool record decoded with kotlinx.serialization from JSON with snake_case keys, which
 * @SerialName maps onto camelCase properties. A spool nests a Filament, which in turn nests a
 * Vendor. In each class, id is the one required field; every other field defaults to null, so
 * absent keys decode to null.
 */
package de.norlevo.octoapp.engine.dto

import de.norlevo.octoapp.sharedcommon.utils.HexColor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without "id" fails to decode. The registered, first_used and last_used values stay
 * unparsed strings.
 */
@Serializable
data class SpoolmanSpool(
    val archived: Boolean? = null,
    val filament: Filament? = null,
    @SerialName("first_used") val firstUsed: String? = null,
    val id: Int,
    @SerialName("last_used") val lastUsed: String? = null,
    val registered: String? = null,
    @SerialName("remaining_length") val remainingLength: Float? = null,
    @SerialName("remaining_weight") val remainingWeight: Float? = null,
    @SerialName("used_length") val usedLength: Float? = null,
    @SerialName("used_weight") val usedWeight: Float? = null
) {
    /**
     * Its required id must be present wherever a filament object appears. color_hex is decoded as
     * HexColor rather than as a raw string.
     */
    @Serializable
    data class Filament(
        @SerialName("color_hex") val colorHex: HexColor? = null,
        val density: Float? = null,
        val diameter: Float? = null,
        val id: Int,
        val material: String? = null,
        val name: String? = null,
        val price: Float? = null,
        val registered: String? = null,
        val vendor: Vendor? = null,
        val weight: Float? = null
    ) {
        /**
         * Has the same rule as the outer classes: id is required and name and registered may be
         * missing.
         */
        @Serializable
        data class Vendor(
            val id: Int,
            val name: String? = null,
            val registered: String? = null
        )
    }
}
