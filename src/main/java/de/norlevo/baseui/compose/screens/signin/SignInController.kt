package de.norlevo.baseui.compose.screens.signin

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import de.norlevo.octoapp.viewmodels.SignInViewModelCore

/**
 * What the sign-in screen asks of its view model.
 */
interface SignInController {
    fun activate(config: PrinterConfigurationV3)
    fun delete(configId: String)
    fun moveToState(state: SignInViewModelCore.State)
}
