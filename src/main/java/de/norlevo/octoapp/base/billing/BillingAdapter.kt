package de.norlevo.octoapp.base.billing

import android.app.Activity
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase

/**
 * A store's billing: connects, lists products and the user's purchases, and starts a purchase.
 */
interface BillingAdapter {
    suspend fun initBilling(purchasesUpdated: (List<BillingPurchase>) -> Unit, notifyPurchaseCompleted: () -> Unit)
    suspend fun destroyBilling()
    fun isAvailable(): Boolean
    suspend fun loadProducts(productIds: List<String>): List<BillingProduct>
    suspend fun loadPurchases(): List<BillingPurchase>
    fun purchase(activity: Activity, product: BillingProduct, offerToken: String?)
}
