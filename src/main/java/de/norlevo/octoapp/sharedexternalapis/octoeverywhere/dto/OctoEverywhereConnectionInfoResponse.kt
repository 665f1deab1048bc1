/*
 * Describes a JSON reply whose nested Result object may carry a user-facing printer URL.
 */
package de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoEverywhereConnectionInfoResponse(
    @SerialName("Result")
    val result: Result = Result()
) {
    /**
     * Missing Result or URL fields fall back to defaults, so decoding them leaves the URL null.
     */
    @Serializable
    data class Result(
        @SerialName("UserFacingPrinterUrl")
        val userFacingPrinterUrl: String? = null
    )
}
