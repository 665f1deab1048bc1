/*
 * Merges announcements from three sources into one state flow for a single instance. The
 * companion, marketing and printer-error lists are joined in that order, so companion entries come
 * first. The state emits only after every source has emitted once, and equal consecutive states
 * are dropped.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.sharedcommon.di.SharedCommonInjector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class AnnouncementControlsViewModelCore(instanceId: String) : BaseViewModelCore(instanceId) {

    companion object {
        const val LinkCompanionInstallSheet = "companion-install-sheet"
        const val LinkCompanionUpdateSheet = "companion-update-sheet"
        const val LinkNotificationSheet = "notification-sheet"
        const val LinkCompanionRunningMenu = "companion-running-menu"
    }

    data class State(
        val announcements: List<Announcement> = emptyList()
    )

    private val companionSource = CompanionAnnouncementsSource(
        instanceId = instanceId,
        printerConfigRepository = SharedBaseInjector.get().printerConfigRepository,
        preferences = SharedBaseInjector.get().preferences,
    )
    private val marketingSource = MarketingAnnouncementsSource(
        platform = SharedCommonInjector.get().platform,
        printerConfigRepository = SharedBaseInjector.get().printerConfigRepository,
    )
    private val printerErrorsSource = PrinterErrorAnnouncementsSource(
        printerProvider = SharedBaseInjector.get().printerEngineProvider,
        instanceId = instanceId
    )

    /**
     * combine waits for a first value from each side, so one silent source holds back the whole
     * state.
     */
    val state: Flow<State> = companionSource.flow
        .combine(marketingSource.flow) { first, second -> first + second }
        .combine(printerErrorsSource.flow) { first, second -> State(announcements = first + second) }
        .distinctUntilChanged()

    /**
     * This forces the companion source to refresh, and any changed result then reaches state
     * through its flow.
     */
    fun checkNotificationNow() {
        companionSource.refresh()
    }
}
