/*
 * Wraps the Google Play Billing client behind BillingAdapter. initBilling builds a client, starts
 * its connection and waits up to 15 seconds for the setup result, which arrives through a
 * conflated channel; it holds a mutex that destroyBilling also takes. Product and purchase loading
 * query the subscription and in-app types separately. Each result is turned into BillingProduct or
 * BillingPurchase, keeping the Play object so purchase and acknowledgement can use it later.
 * Unacknowledged purchases are acknowledged and the completion callback is notified. Every non-OK
 * billing result goes through logError, which throws, and all calls except isAvailable need a
 * successful initBilling first.
 */
package de.norlevo.octoapp.base.billing

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase
import de.norlevo.octoapp.base.utils.appScope
import de.norlevo.octoapp.sharedcommon.exceptions.SuppressedIllegalStateException
import de.norlevo.octoapp.sharedcommon.ext.sharedIO
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

class PlayBillingAdapter(private val context: Context) : BillingAdapter {
    /**
     * Null whenever no connection is set up: initBilling replaces it, while destroyBilling and a
     * failed setup clear it.
     */
    private var billingClient: BillingClient? = null
    /**
     * Serializes only initBilling and destroyBilling; the other methods read billingClient without
     * taking the lock.
     */
    private val mutex = Mutex()
    private val tag = "PlayBillingAdapter"
    private val scope = appScope
    /**
     * Set by initBilling and reset to a no-op by destroyBilling, so updates arriving after
     * teardown reach nobody.
     */
    private var purchasesUpdated: (List<BillingPurchase>) -> Unit = {}
    private var notifyPurchaseCompleted = {}
    private val clientStateListener = object : BillingClientStateListener {
        // Each setup result is consumed exactly once by the connecting call
        private val setupResults = Channel<BillingResult>(Channel.CONFLATED)
        // Each first() on this flow removes one element from the channel, so a given setup result
        // is seen by a single collector.
        val billingSetupResult = setupResults.receiveAsFlow()

        override fun onBillingSetupFinished(result: BillingResult) {
            // trySend never suspends, and with a conflated channel a newer result replaces any
            // unread one.
            setupResults.trySend(result)
        }

        // A disconnect is only logged: no reconnect is attempted and billingClient keeps the old
        // client.
        override fun onBillingServiceDisconnected() {
            Napier.d("Play billing service disconnected", tag = tag)
        }
    }
    /**
     * logError throws on every non-OK code, so purchases are only forwarded when the update result
     * is OK.
     */
    private val purchasesUpdateListener = PurchasesUpdatedListener { result, purchases ->
        logError("Billing result update failed", result)

        if (purchases == null) {
            Napier.e("Refuse to handle null purchase update", tag = tag)
            return@PurchasesUpdatedListener
        }

        // Mapping and the callback run in a new appScope coroutine instead of inside the billing
        // callback.
        appScope.launch {
            purchasesUpdated(purchases.map())
        }
    }

    /**
     * The callbacks are stored and any previous client is closed before the new client is built,
     * so a repeated call never leaves two connections open.
     */
    override suspend fun initBilling(purchasesUpdated: (List<BillingPurchase>) -> Unit, notifyPurchaseCompleted: () -> Unit) = mutex.withLock {
        Napier.d("Connecting Play billing", tag = tag)
        this.notifyPurchaseCompleted = notifyPurchaseCompleted
        this.purchasesUpdated = purchasesUpdated
        billingClient?.endConnection()

        // Pending purchases are enabled for both prepaid plans and one-time products.
        val client = BillingClient.newBuilder(context).setListener(purchasesUpdateListener).enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enablePrepaidPlans().enableOneTimeProducts().build()
        ).build()

        client.startConnection(clientStateListener)
        // Stored before the setup result is awaited, which is why the failure path below has to
        // end and clear it again.
        billingClient = client

        // If no result arrives within 15 seconds, withTimeout throws and the code after it does
        // not run.
        val connectionResult = withTimeout(15.seconds) { clientStateListener.billingSetupResult.first() }
        Napier.d("Play billing connection result: ${connectionResult.responseCode} -> ${connectionResult.debugMessage}", tag = tag)
        // On any code other than OK, the client is closed and cleared before the exception reaches
        // the caller.
        if (connectionResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Napier.w("Play billing not connected: ${connectionResult.debugMessage}", tag = tag)
            billingClient?.endConnection()
            billingClient = null
            throw SuppressedIllegalStateException("Failed to connect play billing: ${connectionResult.debugMessage} (${connectionResult.responseCode})")
        }

        Napier.d("Play billing connected", tag = tag)
    }

    override suspend fun destroyBilling() = mutex.withLock {
        Napier.d("Disconnecting play billing", tag = tag)
        billingClient?.endConnection()
        billingClient = null
        purchasesUpdated = {}
        notifyPurchaseCompleted = {}
        Napier.d("Play billing disconnected", tag = tag)
    }

    /**
     * Any exception from the Play Services check counts as unavailable.
     */
    override fun isAvailable() = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    } catch (e: Exception) {
        Napier.e("Failed", e, tag)
        false
    }

    /**
     * Throws when initBilling has not succeeded; on a watch it returns an empty list without
     * querying Play.
     */
    override suspend fun loadProducts(productIds: List<String>) = billingClient?.let {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            Napier.d("Skipping products query on WearOS", tag = tag)
            return@let emptyList<BillingProduct>()
        }
        // We request in-app products and subscriptions
        Napier.d("Loading products", tag = tag)
        // The SUBS results come first, followed by the INAPP results, in one list.
        withContext(Dispatchers.IO) {
            loadProductDetails(productIds, it, BillingClient.ProductType.SUBS) +
                    loadProductDetails(productIds, it, BillingClient.ProductType.INAPP)
        }
    } ?: throw IllegalArgumentException("Billing client is not ready (1)")

    /**
     * Each id goes into exactly one of the two calls, decided by isSubscriptionProduct. For
     * example, with ["pro_sub_month", "donate"] the SUBS call queries pro_sub_month and the INAPP
     * call queries donate.
     */
    private suspend fun loadProductDetails(productIds: List<String>, billingClient: BillingClient, type: String): List<BillingProduct> {
        val subscriptionProductsToBeQueried = productIds.filter { isSubscriptionProduct(it) && type == BillingClient.ProductType.SUBS }
        val nonSubscriptionProductsToBeQueried = productIds.filter { !isSubscriptionProduct(it) && type == BillingClient.ProductType.INAPP }
        val productIdsToBeQueried = subscriptionProductsToBeQueried + nonSubscriptionProductsToBeQueried
        val products = productIdsToBeQueried.map { productId ->
            productId to QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build()
        }

        // Returning early means a query with an empty product list is never sent.
        if (products.isEmpty()) {
            Napier.w("No products for $type", tag = tag)
            return emptyList()
        }

        Napier.d("Loading products for $type: ${products.map { it.first }}", tag = tag)
        val params = QueryProductDetailsParams.newBuilder().setProductList(products.map { it.second })
        val productDetailsResult = billingClient.queryProductDetails(params.build())
        // Throws on a non-OK result, so the mapping below only runs after a successful query.
        logError("Failed to load products for $type", productDetailsResult.billingResult)
        val billingProduct = productDetailsResult.productDetailsList?.map { details ->
            val oneTimeOfferDetail = details.oneTimePurchaseOfferDetails
            // Only looked at if there is no one-time offer
            val priceInfo by lazy { details.subscriptionOfferDetails?.firstPricingPhase() }

            // The price comes from the one-time offer if there is one, otherwise from the first
            // subscription pricing phase, otherwise "" and 0. priceOrder is the micros amount, so
            // 4.99 becomes 4990000.
            BillingProduct(
                productId = details.productId,
                productName = details.title,
                price = oneTimeOfferDetail?.formattedPrice ?: priceInfo?.formattedPrice ?: "",
                priceOrder = oneTimeOfferDetail?.priceAmountMicros?.toInt() ?: priceInfo?.priceAmountMicros?.toInt() ?: 0,
                nativeProduct = details,
            )
        }
        Napier.d("Received products for $type: ${billingProduct?.map { "${it.productId} (${it.price})" }}", tag = tag)

        return billingProduct ?: emptyList()
    }

    /**
     * first throws NoSuchElementException when the list is empty or every offer has the offerId
     * "freetrial".
     */
    private fun List<ProductDetails.SubscriptionOfferDetails>.firstPricingPhase() = this.first { it.offerId != "freetrial" }.pricingPhases.pricingPhaseList.firstOrNull()

    override suspend fun loadPurchases() = withContext(Dispatchers.sharedIO) {
        // Throws when initBilling has not succeeded. The client is captured once so both parallel
        // queries use the same instance.
        val client = billingClient ?: throw IllegalArgumentException("Billing client is not ready (2)")
        Napier.d("Loading purchases from Play", tag = tag)

        // Both product types are queried in parallel
        val purchasesByType = listOf(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS).map { type ->
            type to async { queryPurchases(client, type) }
        }.map { (type, deferred) ->
            val (result, purchases) = deferred.await()
            // A purchase without an orderId is logged as "???".
            Napier.d("Received purchases for $type: ${purchases.joinToString { it.orderId ?: "???" }}", tag = tag)
            // Runs after the purchases are logged, and throws for a failed type, so loadPurchases
            // returns nothing in that case.
            logError("Failed to load purchases for $type", result)
            type to purchases
        }

        // Acknowledge purchases that are not yet acknowledged
        purchasesByType.flatMap { (type, purchases) ->
            handlePurchases(purchases, type = type)
            // One BillingPurchase is created per product in each Purchase, after handlePurchases
            // has run for that type.
            purchases.map()
        }
            .also { Napier.d("Received purchases: ${it.map { "${it.transactionId}/${it.productId}" }}", tag = tag) }
            .filter {
                // If we are still not acknowledged, ignore the purchase as if it was not existing.
                val acknowledged = (it.nativePurchase as? Purchase)?.isAcknowledged == true
                // The check reads isAcknowledged from the Purchase object stored in
                // nativePurchase, as returned by the query.
                if (!acknowledged) {
                    Napier.w("Ignoring purchase ${it.transactionId}, it's not yet acknowledged", tag = tag)
                }
                acknowledged
            }
    }

    private suspend fun queryPurchases(client: BillingClient, type: String): Pair<BillingResult, List<Purchase>> {
        val result = client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build())
        return result.billingResult to result.purchasesList
    }

    /**
     * A Purchase that contains several products expands into several entries sharing one
     * transactionId and token. A null orderId becomes "none".
     */
    private fun List<Purchase>.map(): List<BillingPurchase> = flatMap { purchase ->
        purchase.products.map { productId ->
            BillingPurchase(
                transactionId = purchase.orderId ?: "none",
                productId = productId,
                isSubscription = isSubscriptionProduct(productId),
                token = purchase.purchaseToken,
                nativePurchase = purchase,
            )
        }
    }

    /**
     * Only ids containing "_sub_" count as subscriptions; "gold_sub_year" matches, while
     * "gold_sub" does not.
     */
    private fun isSubscriptionProduct(item: String) = item.contains("_sub_")

    /**
     * Always throws, so code after a failWith call is never reached.
     */
    private fun failWith(result: BillingResult?, message: String) {
        Napier.e(message, tag = tag)
        throw SuppressedIllegalStateException("$message: ${result?.debugMessage} (${result?.responseCode})")
    }

    private fun logError(
        description: String,
        billingResult: BillingResult?,
    ) {
        // A null result and the known failure codes are matched first. Any other non-OK code, such
        // as ITEM_ALREADY_OWNED, reaches the Play Services check and then the final branch, and
        // every branch except OK throws.
        when {
            billingResult == null -> failWith(billingResult, "Billing result is null, indicating billing connection was paused during an active process")
            billingResult.responseCode == BillingClient.BillingResponseCode.OK -> Unit
            billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> failWith(billingResult, "Service unavailable")
            billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> failWith(billingResult, "Billing is unavailable")
            billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> failWith(billingResult, "Client does not support ProductDetails")
            billingResult.responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR -> failWith(billingResult, "Network error")
            billingResult.responseCode == BillingClient.BillingResponseCode.ERROR -> failWith(billingResult, "Internal error")
            billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> failWith(billingResult, "Service was disconnected")
            !isAvailable() -> failWith(billingResult, "BillingManager encountered problem but Play Services are not available")
            else -> {
                // Extra details are attached to the logged exception before failWith throws with a
                // shorter message.
                val message = "$description. responseCode=${billingResult.responseCode} message=${billingResult.debugMessage} " +
                        "billingResult=${billingResult.let { "non-null" } ?: "null"} " +
                        "playServicesAvailable=${isAvailable()}"

                Napier.e("BillingManager encountered problem but Play Services are available", Exception(message), tag)
                failWith(billingResult, "BillingManager encountered problem but Play Services are available")
            }
        }
    }

    private suspend fun handlePurchases(purchases: List<Purchase>, type: String) {
        try {
            // The purchases already held in BillingManager state are only used for the log line
            // below.
            val currentNativePurchases = BillingManager.state.value.purchases.mapNotNull { it.nativePurchase as? Purchase }
            val allPurchases = purchases + currentNativePurchases
            Napier.d("Looking at ${allPurchases.size} purchases of type $type in total: ${allPurchases.map { "${it.orderId}/${it.products.joinToString(",")}" }}", tag = tag)
            // The completion callback runs at most once per call. loadPurchases calls this once
            // per product type, so it can fire twice per load.
            var purchaseCompletionTriggered = false

            purchases.forEach {
                if (!it.isAcknowledged) {
                    // Purchases without an orderId are skipped and stay unacknowledged.
                    if (it.orderId == null) {
                        Napier.w("Unable to acknowledge purchase without orderId, purchase not completed: ${it.products}", tag = tag)
                    } else {
                        acknowledgePurchase(it)
                        if (!purchaseCompletionTriggered) {
                            purchaseCompletionTriggered = true
                            notifyPurchaseCompleted()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures, including those thrown by logError during acknowledgement, are logged and
            // swallowed. The remaining purchases in the list are skipped, but loadPurchases
            // continues.
            Napier.e("Failed to handle purchases", e)
        }
    }

    private suspend fun acknowledgePurchase(purchase: Purchase) {
        Napier.d("${purchase.orderId} is not yet acknowledged", tag = tag)
        // With no client the result is null, which makes logError throw.
        val billingResult = billingClient?.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        )

        logError("Failed to acknowledge purchase ${purchase.orderId}", billingResult)
        Napier.d("Acknowledged purchase ${purchase.orderId}", tag = tag)
    }

    /**
     * The Play purchase sheet opens here; its outcome arrives later through
     * purchasesUpdateListener, not as a return value. A product whose nativeProduct is not a
     * ProductDetails fails the cast. Without a client, this throws IllegalArgumentException.
     */
    override fun purchase(activity: Activity, product: BillingProduct, offerToken: String?) {
        Napier.d("Launching billing flow for $product (offerToken=$offerToken)", tag = tag)
        billingClient?.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setIsOfferPersonalized(false).setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.nativeProduct as ProductDetails).let {
                        // The offer token is only set when one is given; otherwise the builder is
                        // used unchanged.
                        if (offerToken != null) {
                            it.setOfferToken(offerToken)
                        } else {
                            it
                        }
                    }.build()
                )
            ).build(),
        ) ?: throw IllegalArgumentException("Billing client is not ready (3)")
    }
}
