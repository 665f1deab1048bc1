/*
 * Builds the list of in-app announcement banners by combining four sources. The first is a sale
 * advertisement, polled from config and shown only while premium should be advertised. The second
 * is a fixed what's-new banner for the current major version. The third is a remote announcement
 * read from config, and the fourth is a quick-switch banner shown on Android. Each source yields
 * an Announcement or null, and the public flow drops the nulls and keeps the order sale, news,
 * remote, quick switch. Nothing is emitted until every source has emitted at least once, because
 * combine waits for all of its inputs.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoConfig
import de.norlevo.octoapp.base.OctoConfigField
import de.norlevo.octoapp.base.OctoSerializableConfigField
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.data.models.AnnouncementModel
import de.norlevo.octoapp.base.data.models.PurchaseOffers
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedcommon.Platform
import de.norlevo.octoapp.sharedcommon.appVersionMajor
import de.norlevo.octoapp.sharedcommon.isAndroid
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.DeserializationStrategy
import kotlin.time.Duration.Companion.seconds

class MarketingAnnouncementsSource(
    private val platform: Platform,
    private val printerConfigRepository: PrinterConfigurationRepository,
) {

    /**
     * The ticker re-reads the purchase offers config every five seconds, and distinctUntilChanged
     * stops identical reads from re-running the combine below.
     */
    private val announcementSale: Flow<Announcement?> = flow {
        while (true) {
            emit(Unit)
            delay(5.seconds)
        }
    }.map {
        OctoConfigField.PurchaseOffers.readValue(PurchaseOffers.serializer())
    }.distinctUntilChanged().combine(
        BillingManager.shouldAdvertisePremiumFlow()
    ) { p, s ->
        val data = p.activeConfig.advertisementWithData

        // The banner needs both an advertisement with data and a true billing flag. If either is
        // missing the result is null, and the sale is left out of the list.
        if (data != null && s) {
            Announcement(
                id = data.id,
                text = data.message,
                learnMoreText = getString("learn_more"),
                learnMoreLink = UriLibrary.getPurchaseUri().toString(),
                canHide = true,
                redColor = true
            )
        } else {
            null
        }
    }

    private val whatsNew = flowOf(
        Announcement(
            id = "announcement_${platform.appVersionMajor}",
            text = getString("announcement___new_version_title", platform.appVersionMajor),
            learnMoreText = getString("announcement___new_version_learn_more"),
            learnMoreLink = UriLibrary.getWhatsNewUri(platform.appVersionMajor).toString(),
            canHide = true,
            confettiBackground = true,
        )
    )

    /**
     * Emits the config announcement immediately and again after five seconds, then completes.
     * Combine keeps using its last value. Any failure is logged and replaced by null, so one
     * failed read does not stop the whole list.
     */
    private val remote: Flow<Announcement?> = flow {
        doEmit(this)
        delay(5.seconds)
        doEmit(this)
    }.catch { Napier.e(tag = "MarketingAnnouncementsSource", message = "Failed to load remote", throwable = it); emit(null) }

    private val controlCenter = BillingManager.isFeatureEnabledFlow("quick_switch")
        .combine(
            printerConfigRepository.allInstanceInformationFlow().map {
                // More than one configured instance counts as multiple printers, so zero or one
                // instance hides the banner.
                it.size > 1
            },
        ) { feature, hasMultiplePrinters ->
            if (feature && hasMultiplePrinters && platform.isAndroid()) {
                Announcement(
                    id = "announcement_quick_switch",
                    text = getString("control_center___announcement"),
                    learnMoreText = null,
                    learnMoreLink = null,
                    canHide = true
                )
            } else {
                null
            }
        }

    val flow = combine(
        announcementSale,
        whatsNew,
        remote,
        controlCenter,
    ) { sale, news, remoteAnnouncement, quickSwitch ->
        listOfNotNull(sale, news, remoteAnnouncement, quickSwitch)
    }

    /**
     * A remote model is discarded when its text or id is null or blank. A kept model's id gets the
     * "remote_" prefix so it stays apart from local ids. The learn-more text falls back to the
     * localized "learn_more" only when a link exists, so an announcement without a link and
     * without text gets null learn-more text.
     */
    private suspend fun doEmit(collector: FlowCollector<Announcement?>) = collector.emit(
        OctoConfigField.Announcement.readValue(AnnouncementModel.serializer())
            .takeIf { !it.text.isNullOrBlank() && !it.id.isNullOrBlank() }?.let { model ->
                Announcement(
                    id = "remote_${model.id}",
                    text = model.text ?: "",
                    learnMoreText = model.learnMoreText ?: getString("learn_more").takeIf { model.learnMoreLink != null },
                    learnMoreLink = model.learnMoreLink,
                    canHide = model.canHide,
                    redColor = model.redColor,
                    confettiBackground = model.confettiBackground,
                )
            }
    )
}
