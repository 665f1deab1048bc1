/*
 * Tests premium purchases under Robolectric. Without a store, the main menu shows neither the
 * support item nor the item for changing the printer. After BillingManager is initialised with a
 * TestStore, the support item leads to the purchase screen through a started link. Buying records
 * the product in the store. A purchase update then allows a transfer, which registers with the
 * PurchaseTransferStandIn and shows a deep link. Opening that link twice first redeems the
 * purchase, then reports it as already transferred. tearDown resets TestStore and clears the
 * transfer URL property.
 */
package de.norlevo.baseui.purchase

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octoapp.R
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.BackendType
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase
import de.norlevo.testing.AppDriver
import de.norlevo.testing.TestStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.moonraker.MoonrakerStandIn
import stubs.transfer.PurchaseTransferStandIn

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /**
     * The property is set while the field initialises, before the app below is created.
     */
    private val transfers = PurchaseTransferStandIn().start().also { System.setProperty("octoapp.purchaseTransferUrl", it.url) }
    private val printer = MoonrakerStandIn().start()
    private val app = AppDriver()

    @After
    fun tearDown() {
        app.close()
        TestStore.reset()
        printer.close()
        transfers.close()
        System.clearProperty("octoapp.purchaseTransferUrl")
    }

    private fun string(id: Int) = app.activity.getString(id)

    private fun openStartedLink() {
        val shadow = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is captured inside the poll
        // and then opened in the app.
        app.waitFor("started activity") { shadow.nextStartedActivity?.also { intent = it } != null }
        app.open(intent!!)
    }

    /**
     * await waits for the tag; the node's text pieces are then joined into one string.
     */
    private fun text(tag: String) = app.await(tag).config[SemanticsProperties.Text].joinToString { it.text }

    @Test
    fun `premium is off without a store, a store's product is bought through it and a purchase transfers once`() {
        app.startControls(AppDriver.printer("purchase", printer.url, BackendType.Moonraker))
        app.showMainMenu()
        assertFalse(app.hasText(string(R.string.support_octoapp)))
        assertFalse(app.hasText(string(R.string.main_menu___item_change_octoprint_instance)))
        app.closeMainMenu()

        val product = BillingProduct(productId = "premium", productName = "Premium", price = "€4.99", priceOrder = 4_990_000, nativeProduct = Unit)
        val store = TestStore(products = listOf(product))
        // The support item appears in the main menu only after billing is initialised with this
        // store.
        runBlocking { BillingManager.initBilling(store, listOf("premium")) }
        app.showMainMenu()
        app.clickText(string(R.string.support_octoapp))
        openStartedLink()
        app.waitFor("product") { app.hasText("Premium") && app.hasText("€4.99") }

        app.click("purchase:buy:premium")
        // The buy click reaches the store directly, and the feature stays off until a purchase is
        // reported.
        assertEquals(listOf(product), store.bought)
        assertFalse(BillingManager.isFeatureEnabled("quick_switch"))

        // Reports the purchase as a store update carrying token-1, which the transfer must then
        // send on to the server.
        store.purchasesUpdated(listOf(BillingPurchase(productId = "premium", isSubscription = false, token = "token-1", transactionId = "order-1")))
        app.click("purchase:transfer")
        app.waitFor("transfer link") { "octoapp://" in text("purchase:transfer-link") }
        val link = Regex("octoapp://\\S+").find(text("purchase:transfer-link"))!!.value
        // single() requires exactly one transfer registered on the server.
        val (transferId, announced) = transfers.transfers.entries.single().toPair()
        assertEquals(UriLibrary.getPurchaseUri(transferId).toString(), link)
        assertEquals("token-1", announced.purchaseToken)

        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.waitFor("redeemed") { text("purchase:redeemed") == app.activity.getString(R.string.purchase___transfer_received, "Premium") }
        app.open(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.waitFor("already transferred") { "already transferred" in text("purchase:redeemed") }
        // The server records the redeemer as "android".
        assertTrue(transfers.transfers.getValue(transferId).redeemedBy == "android")
    }
}
