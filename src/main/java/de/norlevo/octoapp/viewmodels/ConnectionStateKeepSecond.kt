package de.norlevo.octoapp.viewmodels

private class ConnectionStateKeepSecond {

    /**
     * The Unit argument is ignored, so only the state passes through.
     */
    operator fun invoke(
        state: BaseOrchestratorViewModelCore.ConnectionState,
        unit: Unit
    ) =
        state
}
