/*
 * Provides a GcodePreviewScope whose every callback returns Unit and does nothing, for places that
 * need a scope but must trigger no action.
 */
package de.norlevo.baseui.compose.controls.gcodepreview

import de.norlevo.octoapp.base.models.GcodeRenderContext

private object PreviewScope : GcodePreviewScope {
    override fun setManualProgress(layerIndex: Int?, layerProgress: Float?, renderContext: GcodeRenderContext?) = Unit
    override fun onRetry() = Unit
    override fun syncWithLive() = Unit
    override fun showSettings() = Unit
    override fun onDownload() = Unit
}
