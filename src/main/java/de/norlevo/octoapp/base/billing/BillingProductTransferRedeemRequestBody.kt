/*
 * Kotlinx-serializable payload of two required strings, the target platform and the transfer id.
 */
package de.norlevo.octoapp.base.billing

import kotlinx.serialization.Serializable

@Serializable
internal data class BillingProductTransferRedeemRequestBody(
    val targetPlatform: String,
    val transferId: String
)
