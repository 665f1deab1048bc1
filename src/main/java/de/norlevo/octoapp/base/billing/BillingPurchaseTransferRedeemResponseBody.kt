/*
 * Serializable data holding a success flag and a transfer product id string.
 */
package de.norlevo.octoapp.base.billing

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding fails if either field is missing.
 */
@Serializable
data class BillingPurchaseTransferRedeemResponseBody(
    val success: Boolean,
    val transferProductId: String,
)
