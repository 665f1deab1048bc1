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
        val advertisementWithData: Advertisement? = null,
    )

    /**
     * A sale announced on the controls while premium is advertised.
     */
    @Serializable
    data class Advertisement(
        val id: String,
        val message: String,
    )

    @Serializable
    data class Texts(
        val launchPurchaseScreenHighlight: String? = null,
        val launchPurchaseScreenCta: String? = null,
    )
}
