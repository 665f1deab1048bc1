package de.norlevo.baseui.compose.screens.remoteaccess

import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore

/**
 * The remote access screen's tabs: one per service, the selected one shown.
 */
interface RemoteAccessController {
    val services: List<RemoteAccessViewModelCore.Service>
    val installedServices: List<RemoteAccessViewModelCore.Service>
    val connectedServices: List<RemoteAccessViewModelCore.Service>
    var selectedIndex: Int
}
