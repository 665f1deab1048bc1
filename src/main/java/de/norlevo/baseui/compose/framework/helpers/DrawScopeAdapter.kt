package de.norlevo.baseui.compose.framework.helpers

import android.content.Context
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas

/**
 * The G-code renderer's canvas over a Compose [DrawScope], valid while [withScope] runs.
 */
class DrawScopeAdapter(
    val context: Context,
    val size: () -> IntSize,
    private val onInvalidate: () -> Unit,
) : GcodeNativeCanvas {

    var drawScope: DrawScope? = null
        private set

    fun withScope(scope: DrawScope, block: () -> Unit) {
        drawScope = scope
        try {
            block()
        } finally {
            drawScope = null
        }
    }

    override fun invalidate() = onInvalidate()
}
