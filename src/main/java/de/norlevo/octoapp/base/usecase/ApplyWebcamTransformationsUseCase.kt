package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import android.graphics.Matrix
import de.norlevo.octoapp.engine.models.settings.WebcamSettings

/**
 * Flips and rotates a webcam image as the webcam's settings ask; null when they ask for nothing.
 */
class ApplyWebcamTransformationsUseCase : UseCase<ApplyWebcamTransformationsUseCase.Params, Bitmap?>() {

    init {
        setSuppressLogging(true)
    }

    override suspend fun doExecute(param: Params, logger: Logger): Bitmap? {
        val webcam = param.webcam
        if (!webcam.flipH && !webcam.flipV && !webcam.rotate90) return null
        val matrix = Matrix().apply {
            postScale(if (webcam.flipH) -1f else 1f, if (webcam.flipV) -1f else 1f)
            // Rotated against the clock, as the webcam's own page shows it
            if (webcam.rotate90) postRotate(-90f)
        }
        return Bitmap.createBitmap(param.bitmap, 0, 0, param.bitmap.width, param.bitmap.height, matrix, true)
    }

    data class Params(
        val bitmap: Bitmap,
        val webcam: WebcamSettings.Webcam,
    )
}
