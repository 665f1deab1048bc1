package de.norlevo.octoapp.viewmodels

internal class ConnectionStateKeepSecond {

    /**
     * The Unit argument is ignored, so only the state passes through.
     */
    operator fun invoke(
        state: BaseOrchestratorViewModelCore.ConnectionState,
        unit: Unit
    ) =
        state
}
