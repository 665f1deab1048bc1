/*
 * Moves a one-time purchase from one platform to another through two JSON POST calls to a transfer
 * service. On the source device, announceTransfer takes an eligible purchase from the
 * BillingManager state, sends its token and turns the returned transfer id into a purchase URI. On
 * the target device, redeemTransfer sends that id and matches the returned product id against the
 * locally loaded products. Both functions map OK to success and Forbidden to an
 * already-transferred error, and they report every failure as an Error result instead of throwing.
 */
package de.norlevo.octoapp.base.billing

import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import de.norlevo.octoapp.sharedcommon.http.DefaultHttpClient
import de.norlevo.octoapp.sharedcommon.http.config.HttpClientSettings
import de.norlevo.octoapp.sharedcommon.http.config.LogLevel
import de.norlevo.octoapp.sharedcommon.isDarwin
import io.github.aakira.napier.Napier
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

// The system property octoapp.purchaseTransferUrl points the transfer functions elsewhere
private val Host get() = System.getProperty("octoapp.purchaseTransferUrl") ?: "https://transfer-functions.example"
private const val Tag = "BillingPurchaseTransfer"

/**
 * This is a getter, so each request below builds a new client with JSON content negotiation.
 */
private val http get() = DefaultHttpClient(
    settings = HttpClientSettings(
        logTag = "BillingPurchaseTransfer/HTTP",
        logLevel = LogLevel.Debug,
    ),
) {
    install(ContentNegotiation) {
        json(Json)
    }
}

/**
 * Any Darwin platform reports "darwin" and every other platform reports "android". Announce sends
 * this as platform and redeem sends it as targetPlatform.
 */
private fun getPlatform() = when (SharedCommonInjector.get().platform.isDarwin()) {
    true -> "darwin"
    else -> "android"
}

/**
 * Drops subscriptions, the product id exactly equal to "tip", and any id containing "transfer"
 * (for example "pro_transfer"). Returns the first remaining purchase in list order, or null when
 * none remain.
 */
private fun BillingManager.getTransferablePurchase() = state.value.purchases.filterNot {
    it.isSubscription || it.productId == "tip" || it.productId.contains("transfer")
}.firstOrNull()

/**
 * True only when an eligible purchase exists and it has a token, which are the two things
 * announceTransfer needs before it sends anything.
 */
fun BillingManager.canTransfer() = getTransferablePurchase()?.token != null

suspend fun BillingManager.announceTransfer(): BillingProductTransferAnnounceResult = try {
    Napier.i("Announcing transfer", tag = Tag)
    // Subscriptions, tips and earlier transfers are not eligible, the first other purchase is used
    val purchaseToTransfer = getTransferablePurchase() ?: throw UnableToTransferSubscriptionException()
    // A null token throws IllegalArgumentException here. The generic catch below wraps it in
    // PurchaseTransferFailedException.
    val purchaseToken = requireNotNull(purchaseToTransfer.token)
    val response = http.post("$Host/transferPurchaseAnnounce") {
        setBody(
            BillingProductTransferAnnounceRequestBody(
                platform = getPlatform(),
                productId = purchaseToTransfer.productId,
                purchaseToken = purchaseToken,
                transactionId = purchaseToTransfer.transactionId,
            )
        )
        contentType(ContentType.Application.Json)
    }
    // Only 200 counts as success. Any other status, such as 404 or 500, becomes an
    // IllegalStateException that the generic catch wraps.
    when (response.status) {
        HttpStatusCode.OK -> response.body<BillingPurchaseTransferAnnounceResponseBody>().let {
            Napier.i("Native product: ${it.transferId}", tag = Tag)
            Napier.i("Creating transfer url: ${it.transferId}", tag = Tag)
            // The returned value is the purchase URI built from the server's transfer id, as a
            // string.
            BillingProductTransferAnnounceResult.Success(UriLibrary.getPurchaseUri(it.transferId).toString())
        }

        // Thrown so the matching catch below returns it as an Error directly, without wrapping it.
        HttpStatusCode.Forbidden -> throw PurchaseAlreadyTransferredException()
        else -> throw IllegalStateException("${response.status} is not a valid response code")
    }
} catch (e: PurchaseMustBeTransferredToOtherPlatformException) {
    Napier.w("Attempting to transfer purchase to same platform", e, tag = Tag)
    BillingProductTransferAnnounceResult.Error(e)
} catch (e: PurchaseAlreadyTransferredException) {
    Napier.w("Attempting to transfer purchase twice", e, tag = Tag)
    BillingProductTransferAnnounceResult.Error(e)
} catch (e: UnableToTransferSubscriptionException) {
    Napier.w("Attempting to transfer subscription", e, tag = Tag)
    BillingProductTransferAnnounceResult.Error(e)
} catch (e: Exception) {
    Napier.e("Failed to transfer product", e, tag = Tag)
    BillingProductTransferAnnounceResult.Error(PurchaseTransferFailedException(e))
}

/**
 * Sends only the transfer id and this device's platform. The server response decides which product
 * is granted.
 */
suspend fun BillingManager.redeemTransfer(transferId: String): BillingProductTransferRedeemResult = try {
    Napier.i("Transferring product: $transferId", tag = Tag)
    val response = http.post("$Host/transferPurchaseRedeem") {
        setBody(
            BillingProductTransferRedeemRequestBody(
                targetPlatform = getPlatform(),
                transferId = transferId,
            )
        )
        contentType(ContentType.Application.Json)
    }

    when (response.status) {
        HttpStatusCode.OK -> response.body<BillingPurchaseTransferRedeemResponseBody>().let {
            Napier.i("Native product: ${it.transferProductId}", tag = Tag)
            (state.value.products.firstOrNull { product -> product.productId == it.transferProductId } ?: run {
                val s = "No such product: ${it.transferProductId} (${state.value.products.map { it.productId }})"
                Napier.e("Failed to transfer product", IllegalStateException(s), tag = Tag)
                throw IllegalStateException()
            }).let { product ->
                SharedBaseInjector.get().preferences.didReceiveTransfer = true
                BillingProductTransferRedeemResult.Success(product)
            }
        }

        // Forbidden is treated as a transfer that was already redeemed, mirroring the announce
        // side.
        HttpStatusCode.Forbidden -> throw PurchaseAlreadyTransferredException()
        else -> throw IllegalStateException("${response.status} is not a valid response code")
    }
} catch (e: PurchaseMustBeTransferredToOtherPlatformException) {
    Napier.w("Attempting to transfer purchase to same platform", e, tag = Tag)
    BillingProductTransferRedeemResult.Error(e)
} catch (e: PurchaseAlreadyTransferredException) {
    Napier.w("Attempting to transfer purchase twice", e, tag = Tag)
    BillingProductTransferRedeemResult.Error(e)
} catch (e: Exception) {
    Napier.e("Failed to transfer product", e, tag = Tag)
    BillingProductTransferRedeemResult.Error(PurchaseTransferFailedException(e))
}
