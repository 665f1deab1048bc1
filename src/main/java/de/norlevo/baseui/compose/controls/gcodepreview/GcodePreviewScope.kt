package de.norlevo.baseui.compose.controls.gcodepreview

import de.norlevo.octoapp.base.models.GcodeRenderContext

/**
 * What the G-code preview's controls can do. [setManualProgress] holds the preview at a layer and
 * its progress; what is not given is taken from [renderContext], the one shown.
 */
interface GcodePreviewScope {
    fun setManualProgress(layerIndex: Int?, layerProgress: Float?, renderContext: GcodeRenderContext?)
    fun onRetry()
    fun syncWithLive()
    fun showSettings()
    fun onDownload()
}
