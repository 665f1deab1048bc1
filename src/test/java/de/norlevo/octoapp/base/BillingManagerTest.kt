package de.norlevo.octoapp.base

import android.app.Activity
import de.norlevo.octoapp.base.billing.BillingAdapter
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.billing.canTransfer
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingManagerTest {

    private class Store(private val available: Boolean, private val purchases: List<BillingPurchase>) : BillingAdapter {
        override suspend fun initBilling(purchasesUpdated: (List<BillingPurchase>) -> Unit, notifyPurchaseCompleted: () -> Unit) = Unit
        override suspend fun destroyBilling() = Unit
        override fun isAvailable() = available
        override suspend fun loadProducts(productIds: List<String>) = emptyList<BillingProduct>()
        override suspend fun loadPurchases() = purchases
        override fun purchase(activity: Activity, product: BillingProduct, offerToken: String?) = Unit
    }

    @Test
    fun `features unlock with a purchase, premium is advertised only by an available store`() = runBlocking {
        BillingManager.initBilling(Store(available = false, purchases = emptyList()), emptyList())
        assertFalse(BillingManager.isFeatureEnabled("quick_switch"))
        assertFalse(BillingManager.shouldAdvertisePremium())

        BillingManager.initBilling(Store(available = true, purchases = emptyList()), emptyList())
        assertFalse(BillingManager.isFeatureEnabled("quick_switch"))
        assertTrue(BillingManager.shouldAdvertisePremium())
        assertFalse(BillingManager.canTransfer())

        val purchase = BillingPurchase(productId = "premium", isSubscription = false, token = "t", transactionId = "1")
        BillingManager.initBilling(Store(available = true, purchases = listOf(purchase)), emptyList())
        assertTrue(BillingManager.isFeatureEnabled("hls_webcam"))
        assertFalse(BillingManager.shouldAdvertisePremium())
        assertTrue(BillingManager.canTransfer())
    }
}
