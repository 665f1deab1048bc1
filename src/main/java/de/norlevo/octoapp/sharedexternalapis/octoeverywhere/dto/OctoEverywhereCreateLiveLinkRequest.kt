/*
 * Carries an app token and an expiry in hours, serialized to JSON under capitalized keys.
 */
package de.norlevo.octoapp.sharedexternalapis.octoeverywhere.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OctoEverywhereCreateLiveLinkRequest(
    @SerialName("AppToken")
    val appToken: String,
    @SerialName("ExpirationHours")
    val expirationHours: Int,
)
