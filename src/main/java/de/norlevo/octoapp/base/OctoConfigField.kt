package de.norlevo.octoapp.base

import de.norlevo.octoapp.base.data.models.AnnouncementModel

/**
 * A value of the app's remote configuration, read through [OctoConfig], with the [default] used
 * while none was fetched.
 */
abstract class OctoConfigField<T>(
    val key: String,
    val default: T,
) {
    companion object {
        val Announcement = object : OctoSerializableConfigField<AnnouncementModel>("announcement", AnnouncementModel.Empty) {}
        val PurchaseOffers = object : OctoSerializableConfigField<de.norlevo.octoapp.base.data.models.PurchaseOffers>("purchase_offers", de.norlevo.octoapp.base.data.models.PurchaseOffers()) {}
    }
}
