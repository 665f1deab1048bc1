/*
 * Forwards each incoming bitmap to the downstream, transformed for the webcam when there is one,
 * and serves as the per-collection worker that WebcamSnapshotFlow hands to its upstream.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import kotlinx.coroutines.flow.FlowCollector

class WebcamSnapshotFlowCollector(
    private val downstream: FlowCollector<Bitmap>,
    private val webcam: WebcamSettings.Webcam?,
    private val useCase: GetWebcamSnapshotUseCase
) : FlowCollector<Bitmap> {
    /**
     * The webcam is bound to a local so the else branch can pass it as non-null into the
     * transformation params.
     */
    override suspend fun emit(value: Bitmap) = when (val w = webcam) {
        // Without a webcam there is nothing to transform, so the bitmap is forwarded as is.
        null -> downstream.emit(value)
        // Emits the original bitmap if the transformation yields nothing
        else -> downstream.emit(
            useCase.applyWebcamTransformationsUseCase.execute(
                ApplyWebcamTransformationsUseCase.Params(
                    bitmap = value,
                    webcam = w
                )
            ) ?: value
        )
    }
}
