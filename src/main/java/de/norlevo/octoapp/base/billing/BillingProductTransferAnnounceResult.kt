package de.norlevo.octoapp.base.billing

/**
 * A transfer announced: [url] opens the purchase on the other platform.
 */
sealed class BillingProductTransferAnnounceResult {
    data class Success(val url: String) : BillingProductTransferAnnounceResult()
    data class Error(val exception: Throwable) : BillingProductTransferAnnounceResult()
}
