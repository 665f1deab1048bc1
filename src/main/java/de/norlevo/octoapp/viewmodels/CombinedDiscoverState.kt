/*
 * Builds the sign-in state: a splash state carrying activeUntil when splash is true, otherwise a
 * discover state with all network services, the stored configurations and the discovery flag.
 */
package de.norlevo.octoapp.viewmodels

import de.norlevo.octoapp.base.data.models.NetworkService
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlin.time.Instant

internal suspend fun combinedDiscoverState(
    activeUntil: Instant,
    splash: Boolean,
    allPrinters: List<NetworkService>,
    stored: Map<String, PrinterConfigurationV3>,
    discoveryAllowed: Boolean,
): SignInViewModelCore.State = if (splash) {
    SignInViewModelCore.State.Splash(activeUntil)
} else {
    SignInViewModelCore.State.Discover(
        allPrinters,
        stored.values.sortedBy { it.id }.toList().sorted(),
        discoveryAllowed
    )
}
