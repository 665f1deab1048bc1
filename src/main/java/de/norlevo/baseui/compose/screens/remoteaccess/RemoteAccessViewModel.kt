/*
 * Gives the remote access screen a view model per printer instance, holding a
 * RemoteAccessViewModelCore and exposing its state, plus the OctoEverywhere connect URL.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.base.di.BaseInjector
import de.norlevo.octoapp.base.usecase.GetRemoteServiceConnectUrlUseCase
import de.norlevo.octoapp.viewmodels.RemoteAccessViewModelCore

class RemoteAccessViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = RemoteAccessViewModelCore(instanceId)

    val state = core.state

    /**
     * OctoEverywhere's app portal, where the printer is linked.
     */
    suspend fun getConnectOctoEverywhereUrl() = core.reporting {
        // Runs inside core.reporting, with the core's instance id and the OctoEverywhere service
        // as parameters.
        BaseInjector.get().getConnectOctoEverywhereUrlUseCase().execute(
            GetRemoteServiceConnectUrlUseCase.Params(core.instanceId, GetRemoteServiceConnectUrlUseCase.RemoteService.OctoEverywhere)
        )
    }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        val id = this::class.qualifiedName + "@" + instanceId
        /**
         * Builds the view model for the stored instance id whatever modelClass asks for, cast to
         * T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = RemoteAccessViewModel(instanceId) as T
    }
}
