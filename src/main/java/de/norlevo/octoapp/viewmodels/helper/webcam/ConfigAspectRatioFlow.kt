/*
 * Computes aspect ratios lazily: each collect subscribes to the configuration flow and wraps the
 * caller's collector in ConfigAspectRatioCollector.
 */
package de.norlevo.octoapp.viewmodels.helper.webcam

import de.norlevo.octoapp.base.data.models.PrinterConfigurationV3
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigAspectRatioFlow(
    private val upstream: Flow<PrinterConfigurationV3?>,
    private val helper: WebcamSettingsHelper,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(ConfigAspectRatioCollector(collector, helper))
    }
}
