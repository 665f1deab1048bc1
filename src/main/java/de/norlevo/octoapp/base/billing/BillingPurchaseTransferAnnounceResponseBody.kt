/*
 * Kotlinx-serializable body with a success flag and a transfer id string, both required when
 * decoding.
 */
package de.norlevo.octoapp.base.billing

import kotlinx.serialization.Serializable

@Serializable
internal data class BillingPurchaseTransferAnnounceResponseBody(
    val success: Boolean,
    val transferId: String
)
