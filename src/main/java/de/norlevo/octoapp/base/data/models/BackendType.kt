/*
 * Printer backend kinds, each serialized under a lowercase name and shown with a display label.
 */
package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class BackendType {
    @SerialName("octoprint")
    OctoPrint,

    @SerialName("moonraker")
    Moonraker,

    /**
     * JSON decoding accepts "elegoo" as well as "centauri", while encoding always writes
     * "centauri".
     */
    @SerialName("centauri")
    @JsonNames("elegoo", "centauri")
    Centauri,

    @SerialName("bambu")
    Bambu,

    @SerialName("centauri2")
    Centauri2;

    /**
     * Human-readable label, separate from the serial name; for example, Bambu shows as "Bambu
     * Lab".
     */
    val label get() = when (this) {
        OctoPrint -> "OctoPrint"
        Centauri -> "Centauri"
        Moonraker -> "Moonraker"
        Bambu -> "Bambu Lab"
        Centauri2 -> "Centauri 2"
    }
}
