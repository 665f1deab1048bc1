/*
 * Returns the connection state unchanged and ignores the Unit argument.
 */
package de.norlevo.octoapp.viewmodels

internal class ConnectionStateKeepFirst {

    operator fun invoke(
        state: BaseOrchestratorViewModelCore.ConnectionState,
        unit: Unit
    ) =
        state
}
