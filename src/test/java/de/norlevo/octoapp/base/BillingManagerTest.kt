/*
 * Walks BillingManager through three initBilling calls with TestStore: a store that is
 * unavailable, one that is available with no purchases, and one holding a one-time "premium"
 * purchase. BillingManager is called statically, so each call re-initialises the shared state that
 * the following assertions read.
 */
package de.norlevo.octoapp.base

import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.billing.canTransfer
import de.norlevo.octoapp.base.models.BillingPurchase
import de.norlevo.testing.TestStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingManagerTest {

    @Test
    fun `features unlock with a purchase, premium is advertised only by an available store`() = runBlocking {
        // An unavailable store unlocks nothing, and no premium advertising is shown either.
        BillingManager.initBilling(TestStore(available = false), emptyList())
        assertFalse(BillingManager.isFeatureEnabled("quick_switch"))
        assertFalse(BillingManager.shouldAdvertisePremium())

        // An available store with no purchases advertises premium but allows no transfer.
        BillingManager.initBilling(TestStore(), emptyList())
        assertFalse(BillingManager.isFeatureEnabled("quick_switch"))
        assertTrue(BillingManager.shouldAdvertisePremium())
        assertFalse(BillingManager.canTransfer())

        // A non-subscription purchase of "premium" unlocks features such as hls_webcam, ends the
        // advertising and allows canTransfer.
        val purchase = BillingPurchase(productId = "premium", isSubscription = false, token = "t", transactionId = "1")
        BillingManager.initBilling(TestStore(purchases = listOf(purchase)), emptyList())
        assertTrue(BillingManager.isFeatureEnabled("hls_webcam"))
        assertFalse(BillingManager.shouldAdvertisePremium())
        assertTrue(BillingManager.canTransfer())
    }
}
