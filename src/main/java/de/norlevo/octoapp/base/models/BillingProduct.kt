/*
 * A purchasable product, with nativeProduct holding the platform billing object untyped.
 */
package de.norlevo.octoapp.base.models

data class BillingProduct(
    val productId: String,
    val productName: String,
    val price: String,
    val priceOrder: Int,
    val nativeProduct: Any,
)
