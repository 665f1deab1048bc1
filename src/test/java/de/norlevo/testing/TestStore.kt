package de.norlevo.testing

import android.app.Activity
import de.norlevo.octoapp.base.billing.BillingAdapter
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase
import kotlinx.coroutines.runBlocking

/**
 * A billing store for tests (Google Play is absent under Robolectric): available or not, with the
 * given products; purchases come only from the test's own calls. A buy is recorded, not granted.
 */
class TestStore(
    private val available: Boolean = true,
    private val products: List<BillingProduct> = emptyList(),
    private val purchases: List<BillingPurchase> = emptyList(),
) : BillingAdapter {
    val bought = mutableListOf<BillingProduct>()
    var purchasesUpdated: (List<BillingPurchase>) -> Unit = {}

    override suspend fun initBilling(purchasesUpdated: (List<BillingPurchase>) -> Unit, notifyPurchaseCompleted: () -> Unit) {
        this.purchasesUpdated = purchasesUpdated
    }

    override suspend fun destroyBilling() = Unit
    override fun isAvailable() = available
    override suspend fun loadProducts(productIds: List<String>) = products.filter { it.productId in productIds }
    override suspend fun loadPurchases() = purchases
    override fun purchase(activity: Activity, product: BillingProduct, offerToken: String?) {
        bought += product
    }

    companion object {
        val premium = BillingPurchase(productId = "premium", isSubscription = false, token = "t", transactionId = "1")

        /** Premium bought by the test's own call, until [reset]. */
        fun buyPremium() = runBlocking { BillingManager.initBilling(TestStore(purchases = listOf(premium)), emptyList()) }

        /** Back to the start's state: no store, nothing bought. */
        fun reset() = runBlocking { BillingManager.initBilling(TestStore(available = false), emptyList()) }
    }
}
