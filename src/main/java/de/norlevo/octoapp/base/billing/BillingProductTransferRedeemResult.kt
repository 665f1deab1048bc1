/*
 * A sealed result with exactly two outcomes: Success holds a BillingProduct, and Error holds a
 * Throwable. Because it is sealed, a when over both cases needs no else branch.
 */
package de.norlevo.octoapp.base.billing

import de.norlevo.octoapp.base.models.BillingProduct

sealed class BillingProductTransferRedeemResult {
    data class Success(val product: BillingProduct) : BillingProductTransferRedeemResult()
    data class Error(val exception: Throwable) : BillingProductTransferRedeemResult()
}
