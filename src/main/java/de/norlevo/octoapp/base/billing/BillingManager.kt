/*
 * Keeps the billing state in one StateFlow. initBilling binds an adapter and, when the store is
 * available, loads products and purchases into that state. From then on the adapter's
 * purchasesUpdated callback replaces the purchase list. The feature and advertising checks are all
 * derived from that state, either as a snapshot or as a flow that emits only when the answer
 * changes. purchase does nothing until initBilling has set an adapter.
 */
package de.norlevo.octoapp.base.billing

import android.app.Activity
import de.norlevo.octoapp.base.models.BillingProduct
import de.norlevo.octoapp.base.models.BillingPurchase
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * What the user bought. Any purchase unlocks the premium features; premium is advertised only
 * while billing is available and nothing was bought.
 */
object BillingManager {

    private const val Tag = "BillingManager"
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * Set even when the store is unavailable, so purchase still forwards to it.
     */
    private var adapter: BillingAdapter? = null

    data class State(
        val available: Boolean = false,
        val products: List<BillingProduct> = emptyList(),
        val purchases: List<BillingPurchase> = emptyList(),
    )

    /**
     * Connects [adapter] and loads the [productIds] and the purchases; without a billing service
     * nothing is purchased.
     */
    suspend fun initBilling(adapter: BillingAdapter, productIds: List<String>) {
        this.adapter = adapter
        if (!adapter.isAvailable()) {
            Napier.i(tag = Tag, message = "Billing is not available")
            // Resets to the defaults, so a repeated call against an unavailable store drops
            // earlier products and purchases and stops advertising premium.
            mutableState.value = State()
            return
        }

        try {
            // The callback only copies the new purchase list into the current state, leaving
            // availability and products as they are.
            adapter.initBilling(
                purchasesUpdated = { purchases -> mutableState.update { it.copy(purchases = purchases) } },
                notifyPurchaseCompleted = { Napier.i(tag = Tag, message = "Purchase completed") },
            )
            val products = adapter.loadProducts(productIds)
            val purchases = adapter.loadPurchases()
            mutableState.value = State(available = true, products = products, purchases = purchases)
        } catch (e: Exception) {
            // On failure the state is left unchanged, so after a failed first call available stays
            // false and premium is not advertised.
            Napier.e(tag = Tag, message = "Failed to initialise billing", throwable = e)
        }
    }

    /**
     * Starts the store's purchase flow for [product]; its outcome arrives as updated purchases.
     */
    fun purchase(activity: Activity, product: BillingProduct, offerToken: String? = null) {
        adapter?.purchase(activity, product, offerToken)
    }

    /**
     * feature is not consulted: any purchase enables every feature.
     */
    fun isFeatureEnabled(feature: String) = state.value.isPremium()

    fun isFeatureEnabledFlow(feature: String): Flow<Boolean> = state.map { it.isPremium() }.distinctUntilChanged()

    fun shouldAdvertisePremium() = state.value.shouldAdvertisePremium()

    fun shouldAdvertisePremiumFlow(): Flow<Boolean> = state.map { it.shouldAdvertisePremium() }.distinctUntilChanged()

    private fun State.isPremium() = purchases.isNotEmpty()

    /**
     * For example, an available store with no purchases advertises premium, while one purchase or
     * an unavailable store does not.
     */
    private fun State.shouldAdvertisePremium() = available && !isPremium()
}
