package de.norlevo.baseui.common.controls

import de.norlevo.octoapp.viewmodels.BaseOrchestratorViewModelCore

/**
 * What the controls screen's frame shows: the connection banner, below the top inset.
 */
interface ControlsScreenState {
    var topInset: Int
    val connectionState: BaseOrchestratorViewModelCore.ConnectionState
}
