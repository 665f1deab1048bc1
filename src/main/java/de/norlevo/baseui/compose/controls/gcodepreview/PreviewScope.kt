package de.norlevo.baseui.compose.controls.gcodepreview

/**
 * Every callback here is a no-op, so using the preview UI never has side effects.
 */
private object PreviewScope : GcodePreviewScope {
    override fun setManualProgress(layerIndex: Int, layerProgress: Float) = Unit
    override fun onRetry() = Unit
    override fun syncWithLive() = Unit
    override fun showSettings() = Unit
    override fun onDownload() = Unit
}
