package de.norlevo.baseui.compose.controls.webcam

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.norlevo.baseui.utils.ViewModelWithCore
import de.norlevo.octoapp.viewmodels.WebcamControlsViewModelCore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class WebcamControlsViewModel(instanceId: String) : ViewModelWithCore() {
    override val core = WebcamControlsViewModelCore(instanceId)

    /**
     * The webcam is let go as soon as nobody shows it: a stream stays open only while on screen.
     * Hidden until the printer's webcams are known.
     */
    val state: StateFlow<WebcamControlsViewModelCore.State> = core.state.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(),
        initialValue = WebcamControlsViewModelCore.State.Loading(webcamCount = 0, currentWebcamIndex = 0),
    )

    class Factory(private val instanceId: String) : ViewModelProvider.Factory {
        // Used as the view model key, so each printer instance gets its own view model.
        val id = this::class.qualifiedName + "@" + instanceId
        override fun <T : ViewModel> create(modelClass: Class<T>) = WebcamControlsViewModel(instanceId) as T
    }
}
