/*
 * Wraps a SignInViewModelCore in an Android ViewModel, exposes its state as a StateFlow shared in
 * viewModelScope, and forwards each call to the core unchanged.
 */
package de.norlevo.baseui.compose.screens.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.base.ext.whileSubscribedOcto
import de.norlevo.octoapp.viewmodels.SignInViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SignInViewModel : ViewModel(), SignInController {

    private val core = SignInViewModelCore(true)
    /**
     * Observers see State.Initial until the core's flow emits its first value.
     */
    val state: StateFlow<SignInViewModelCore.State> = core.state.stateIn(
        viewModelScope,
        SharingStarted.whileSubscribedOcto,
        SignInViewModelCore.State.Initial,
    )

    fun start(repairForInstanceId: String?) = core.start(repairForInstanceId)

    override fun activate(config: PrinterConfigurationV3) = core.activate(config)

    override fun delete(configId: String) = core.delete(configId)

    override fun moveToState(state: SignInViewModelCore.State) = core.moveToState(state)
}
