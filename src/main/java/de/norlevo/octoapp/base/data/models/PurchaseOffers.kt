package de.norlevo.octoapp.base.data.models

import kotlinx.serialization.Serializable

/**
 * The purchase offers of the app's remote configuration: the texts the main menu shows to
 * advertise premium.
 */
@Serializable
data class PurchaseOffers(
    val activeConfig: PurchaseConfig = PurchaseConfig(),
) {
    @Serializable
    data class PurchaseConfig(
        val textsWithData: Texts = Texts(),
    )

    @Serializable
    data class Texts(
        val launchPurchaseScreenHighlight: String? = null,
        val launchPurchaseScreenCta: String? = null,
    )
}
