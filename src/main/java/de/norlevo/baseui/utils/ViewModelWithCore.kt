package de.norlevo.baseui.utils

import androidx.lifecycle.ViewModel
import de.norlevo.octoapp.viewmodels.BaseViewModelCore

/**
 * A view model that hands its work to a platform-independent core.
 */
abstract class ViewModelWithCore : ViewModel() {
    abstract val core: BaseViewModelCore
}
