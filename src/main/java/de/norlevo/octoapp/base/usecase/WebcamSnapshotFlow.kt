/*
 * Wraps a bitmap flow so that each bitmap is first run through the given webcam's transformations,
 * or passed unchanged when no webcam is set.
 */
package de.norlevo.octoapp.base.usecase

import android.graphics.Bitmap
import de.norlevo.octoapp.engine.models.settings.WebcamSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WebcamSnapshotFlow(
    private val upstream: Flow<Bitmap>,
    private val webcam: WebcamSettings.Webcam?,
    private val useCase: GetWebcamSnapshotUseCase
) : Flow<Bitmap> {
    /**
     * Delegates to the upstream through a new transforming collector for every collector that
     * collects this flow.
     */
    override suspend fun collect(collector: FlowCollector<Bitmap>) {
        upstream.collect(
            WebcamSnapshotFlowCollector(
                downstream = collector,
                webcam = webcam,
                useCase = useCase
            )
        )
    }
}
