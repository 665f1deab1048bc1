/*
 * Models a JSON response whose capitalized "Result" object carries status text, a status color, a
 * rating and a state, decoded with kotlinx.serialization.
 */
package de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the "Result" key is absent, the default Result() is used, so every field reads as null.
 */
@Serializable
data class OctoEverywherePrintConfidenceResponse(
    @SerialName("Result")
    val result: Result = Result(),
) {
    /**
     * Each field defaults to null, so a missing key decodes as null rather than failing.
     */
    @Serializable
    data class Result(
        @SerialName("Status")
        val status: String? = null,
        @SerialName("StatusColor")
        val statusColor: String? = null,
        @SerialName("Rating")
        val rating: Int? = null,
        @SerialName("State")
        val state: Int? = null
    )
}
