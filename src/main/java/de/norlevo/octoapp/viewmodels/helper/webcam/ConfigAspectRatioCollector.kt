/*
 * Turns each emitted printer configuration into the active webcam's aspect ratio and emits one
 * float downstream per configuration.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigAspectRatioCollector(
    private val downstream: FlowCollector<Float>,
    private val helper: WebcamSettingsHelper,
) : FlowCollector<PrinterConfigurationV3?> {
    override suspend fun emit(value: PrinterConfigurationV3?) {
        // Get ratio of the active webcam, 16:9 if unknown
        val activeWebcamIndex = value?.appSettings?.activeWebcamIndex ?: 0
        // A missing configuration, an index past the webcam list or a missing ratio gives 16:9; an
        // unparsable ratio also ends as 16:9 inside the helper.
        val aspectRatio = value?.settings?.webcam?.webcams?.getOrNull(activeWebcamIndex)?.videoAspectRatio?.let {
            helper.getStreamRatioFloat(it)
        } ?: (16f/9)

        downstream.emit(aspectRatio)
    }
}
