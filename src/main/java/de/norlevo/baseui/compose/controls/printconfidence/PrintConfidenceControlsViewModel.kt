package de.norlevo.baseui.compose.controls.printconfidence

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.viewmodels.PrintConfidenceViewModelCore
import kotlinx.coroutines.flow.map

class PrintConfidenceControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = PrintConfidenceViewModelCore(instanceId)

    /**
     * The confidence of the running print; null while idle or when no service judges it.
     */
    val state = core.state.map { it.confidence }

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) = PrintConfidenceControlsViewModel(instanceId) as T
    }
}
