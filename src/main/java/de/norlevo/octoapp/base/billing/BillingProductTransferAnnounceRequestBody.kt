package de.norlevo.octoapp.base.billing

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys of the announce request.
 */
@Serializable
internal data class BillingProductTransferAnnounceRequestBody(
    val platform: String,
    val productId: String,
    val purchaseToken: String,
    val transactionId: String,
)
