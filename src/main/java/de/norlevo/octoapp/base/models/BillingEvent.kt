/*
 * Events from the billing flow; only PurchaseCompleted is defined so far.
 */
package de.norlevo.octoapp.base.models

sealed class BillingEvent {
    data object PurchaseCompleted : BillingEvent()
}
