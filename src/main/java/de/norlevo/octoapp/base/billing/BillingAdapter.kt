package de.norlevo.octoapp.base.billing

import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase

/**
 * A store's billing: connects, lists products and the user's purchases.
 */
interface BillingAdapter {
    suspend fun initBilling(purchasesUpdated: (List<BillingPurchase>) -> Unit, notifyPurchaseCompleted: () -> Unit)
    suspend fun destroyBilling()
    fun isAvailable(): Boolean
    suspend fun loadProducts(productIds: List<String>): List<BillingProduct>
    suspend fun loadPurchases(): List<BillingPurchase>
}
