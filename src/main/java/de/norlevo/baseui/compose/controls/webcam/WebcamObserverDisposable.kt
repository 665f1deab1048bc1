package de.norlevo.baseui.compose.controls.webcam

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

// Detaches the webcam lifecycle observer once the effect leaves the composition
class WebcamObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleObserver) :
    DisposableEffectResult {
    override fun dispose() {
        // Otherwise the lifecycle keeps holding the observer and delivering events to it after
        // disposal.
        lifecycle.removeObserver(observer)
    }
}
