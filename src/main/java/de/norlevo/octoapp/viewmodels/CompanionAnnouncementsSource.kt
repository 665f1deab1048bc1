/*
 * Builds the live list of announcements for one printer instance from four separate checks:
 * companion plugin missing or outdated, companion present but not running, notification permission
 * missing, and a remote-service connection failure. Each check is a flow that yields one
 * Announcement or null, and the public flow merges them and drops the nulls. The three checks that
 * depend on notification support each collect the same five-second polling flow, which refresh
 * restarts. The other inputs are the repository's instance information and timestamps in the
 * preferences.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.OctoPreferences
import de.norlevo.octoapp.base.UriLibrary
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3.CompanionPluginStatus
import de.norlevo.octoapp.base.data.repository.PrinterConfigurationRepository
import de.norlevo.octoapp.sharedcommon.utils.NotificationUtils
import de.norlevo.octoapp.sharedcommon.utils.getString
import io.github.aakira.napier.Napier
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class CompanionAnnouncementsSource(
    private val instanceId: String,
    private val printerConfigRepository: PrinterConfigurationRepository,
    private val preferences: OctoPreferences,
) {

    /**
     * The counter's value is never read. Bumping it makes flatMapLatest cancel the running poll
     * loop and start a new one, which emits the current state at once.
     */
    private val updateTrigger = MutableStateFlow(0)
    /**
     * The loop never ends by itself. It stops only when collection is cancelled or the trigger
     * changes.
     */
    private val canNotify: Flow<Boolean> = updateTrigger.flatMapLatest {
        flow {
            while (true) {
                emit(NotificationUtils.canUseNotifications())
                delay(5.seconds)
            }
        }
    }

    /**
     * The preference check is recomputed only when preferences emit, not as time passes. Once the
     * stored instant is reached, the prompt waits for the next preference update.
     */
    private val announceCompanionNotInstalled = combine(
        printerConfigRepository.instanceInformationFlow(instanceId).map { it?.companionPluginStatus() },
        canNotify,
        preferences.updatedFlow.map { Clock.System.now() > it.askCompanionInstallNotBefore },
    ) { status, canNotify, canAsk ->
        Napier.d(tag = "CompanionAnnouncementsSource", message = "Determined OctoAppCompanion status: status=$status canNotify=$canNotify canAsk=$canAsk")
        // A null status, meaning no instance information, never produces an announcement.
        if (canNotify && canAsk && (status == CompanionPluginStatus.NotInstalled || status == CompanionPluginStatus.Outdated)) {
            val outdated = status == CompanionPluginStatus.Outdated
            Announcement(
                id = if (outdated) "companion-outdated" else "companion-install",
                text = getString(if (outdated) "announcement___companion_plugin_outdated" else "announcement___companion_plugin"),
                learnMoreText = getString("learn_more"),
                learnMoreLink = if (outdated) "companion-update-sheet" else "companion-install-sheet",
                canHide = false,
            )
        } else {
            null
        }
    }

    private val announceCompanionNotRunning = combine(
        announceCompanionNotInstalled,
        canNotify,
        printerConfigRepository.instanceInformationFlow(instanceId).map { it?.hasCompanionPlugin() == true },
        printerConfigRepository.instanceInformationFlow(instanceId).map { it?.settings?.plugins?.octoAppCompanion?.installed == false },
    ) { companionNotInstalled, canNotify, hasCompanion, companionNotRunning ->
        Napier.d(
            tag = "CompanionAnnouncementsSource",
            message = "Determined OctoAppCompanion status: companionNotInstalled=$companionNotInstalled " +
                    "canNotify=$canNotify hasCompanion=$hasCompanion companionNotRunning=$companionNotRunning"
        )
        // A non-null install or update announcement hides this one, so at most one companion
        // announcement shows. companionNotRunning is true only when installed is explicitly false,
        // so missing settings give false.
        if (companionNotInstalled == null && canNotify && hasCompanion && companionNotRunning) {
            Announcement(
                id = "companion-running",
                text = getString("moonraker_companion___installed_but_not_running"),
                learnMoreText = getString("learn_more"),
                learnMoreLink = "companion-running-menu",
                canHide = false,
            )
        } else {
            null
        }
    }

    private val announceNotificationPermission = combine(
        canNotify,
        preferences.updatedFlow.map { Clock.System.now() > it.askNotificationPermissionNotBefore },
    ) { canNotify, canAsk ->
        if (!canNotify && canAsk) {
            Announcement(
                id = "notification-permission",
                text = getString("notifications_permission___announcement"),
                learnMoreText = getString("learn_more"),
                learnMoreLink = "notification-sheet",
                canHide = false,
            )
        } else {
            null
        }
    }

    private val remoteServiceDisconnected = printerConfigRepository.instanceInformationFlow(instanceId).map {
        // Failures whose timestamp is at or before the cutoff are dropped as if none existed.
        val failure = it?.remoteConnectionFailure?.takeIf {
            // Ignore failures recorded up to a fixed cutoff time
            Instant.fromEpochMilliseconds(it.dateMillis) > Instant.fromEpochSeconds(1718973479L)
        }

        if (failure != null) {
            // The failure's millisecond timestamp goes into the id, so each recorded failure gets
            // its own id. When the message is null, generic text naming the remote service is
            // used.
            Announcement(
                id = "remote_service_disconnect_${failure.dateMillis}",
                text = failure.message ?: getString("configure_remote_access___disconnect_announcement", failure.remoteServiceName),
                learnMoreText = getString("show_details"),
                learnMoreLink = UriLibrary.getConfigureRemoteAccessUri().toString(),
                canHide = true,
            )
        } else {
            null
        }
    }

    /**
     * List order is fixed: install/update, not running, permission, remote failure. combine emits
     * nothing until all four sources have emitted at least once.
     */
    val flow = combine(
        announceCompanionNotInstalled,
        announceCompanionNotRunning,
        announceNotificationPermission,
        remoteServiceDisconnected,
    ) { a, b, c, d -> listOfNotNull(a, b, c, d) }

    /**
     * Restarts the notification polling immediately instead of waiting up to five seconds for the
     * next check.
     */
    fun refresh() {
        updateTrigger.update { it + 1 }
    }
}
