package de.norlevo.baseui.compose.controls.gcodepreview

import androidx.compose.runtime.State
import de.norlevo.octoapp.base.models.GcodeRenderContext

// Pins the preview to the currently rendered context, or hands control back to the live print
internal suspend fun syncControlButtonsProgress(
    manual: Boolean,
    scope: GcodePreviewScope,
    renderContext: State<GcodeRenderContext?>
) {
    if (manual) {
        // No layer index or layer progress is passed; only the current value of the render context
        // is handed to the scope.
        scope.setManualProgress(null, null, renderContext.value)
    } else {
        scope.syncWithLive()
    }
}
