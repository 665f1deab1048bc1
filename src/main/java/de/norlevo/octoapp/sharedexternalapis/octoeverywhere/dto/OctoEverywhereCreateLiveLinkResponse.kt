/*
 * Decodes a JSON reply whose "Result" object holds optional "ShortUrl" and "Url" strings.
 */
package de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoEverywhereCreateLiveLinkResponse(
    @SerialName("Result") val result: Result = Result(),
) {
    /**
     * If a key is absent, decoding gives an empty Result or a null URL, so callers must check both
     * URLs for null.
     */
    @Serializable
    data class Result(
        @SerialName("ShortUrl") val shortUrl: String? = null,
        @SerialName("Url") val url: String? = null,
    )
}
