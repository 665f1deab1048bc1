/*
 * Shows a G-code rendering inside a Compose box and adds touch handling for pan, zoom and taps. In
 * sync mode the renderer draws straight into the box's draw pass. In async mode it paints on
 * Dispatchers.Default into whichever of two offscreen bitmaps is not shown, then flips to it. A
 * LaunchedEffect pushes fresh render params and the overlay plugin to the shared GcodeRenderer.
 * The draw modifier shows the bitmap picked by renderId parity, or falls back to a direct render.
 * The file-level suppression is what lets renderGcode reach into CanvasDrawScope.drawParams.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.norlevo.baseui.compose.framework.helpers

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import de.norlevo.octoapp.base.gcode.GcodeNativeCanvas
import de.norlevo.octoapp.base.gcode.GcodeRenderer
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GcodeRenderCanvas(
    modifier: Modifier,
    acceptTouchInput: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    asyncRender: Boolean = !acceptTouchInput,
    renderParams: () -> GcodeRenderer.RenderParams,
    nativeOverlay: ((GcodeNativeCanvas) -> Unit)? = null,
    onTap: ((Float, Float) -> Unit)? = null,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val context = LocalContext.current
    var size by remember { mutableStateOf(IntSize.Zero) }
    val coroutineScope = rememberCoroutineScope()
    val alphaEffect = remember { Animatable(0f) }
    // Double buffer for async mode; renderId parity decides which bitmap is on screen, and the
    // other one is the one being rendered into.
    var buffer: Pair<ImageBitmap, ImageBitmap>? by remember { mutableStateOf(null) }
    var renderId by remember { mutableIntStateOf(0) }

    val adapter = remember(context) {
        // When invoked in sync mode, this callback increments renderId, which the draw block
        // reads, so it forces a redraw. In async mode it does nothing, because the effect
        // increments renderId itself after a render.
        DrawScopeAdapter(context, { size }, { if (asyncRender) Unit else renderId++ })
    }
    val renderer = remember(adapter) { GcodeRenderer(adapter) }

    val params = renderParams()
    // The effect restarts whenever the params, size, async flag, overlay lambda or density change.
    LaunchedEffect(params, size, asyncRender, nativeOverlay, density) {
        renderer.setPlugin(nativeOverlay ?: {})
        renderer.submitRenderParams(params)
        if (asyncRender && size != IntSize.Zero) withContext(Dispatchers.Default) {
            fun b() = ImageBitmap(size.width, size.height, config = ImageBitmapConfig.Argb8888)
            // The pair is reused only while its bitmaps match the current size; a resize from
            // 100x100 to 200x100 allocates two new 200x100 bitmaps.
            val pair = buffer.takeIf { it?.first?.size == size } ?: (b() to b())
            // Render into the bitmap that is not shown, then flip
            pair.get(renderId + 1).renderGcode(renderer, adapter, density, layoutDirection)
            // Storing the pair before incrementing renderId means the draw block never selects the
            // new parity from a stale pair.
            buffer = pair
            renderId++
        } else {
            // With no buffer, the draw block falls back to rendering synchronously.
            buffer = null
        }
        // Fades the view in the first time; once alpha is 1 this has nothing left to animate.
        alphaEffect.animateTo(1f)
    }

    Box(
        modifier
            .clip(RectangleShape)
            .padding(contentPadding)
            .onSizeChanged { size = it }
            .graphicsLayer { alpha = alphaEffect.value }
            .drawWithContent {
                // The size check hides bitmaps left over from before a resize until a render at
                // the new size completes.
                val b = buffer?.takeIf { it.first.size == size }?.get(renderId)
                if (b != null) {
                    drawImage(b)
                } else {
                    if (asyncRender) Napier.v(
                        "Async not available yet, drawing sync",
                        tag = "GcodeRenderView"
                    )
                    // Draws directly into this box's scope through the adapter.
                    renderer.renderGcode(this, adapter)
                }
            }
            .pointerInput(acceptTouchInput) {
                if (!acceptTouchInput) return@pointerInput
                // The pan delta is negated before being passed to moveBy, while zoom is applied
                // about the gesture centroid.
                detectTransformGestures(panZoomLock = false) { centroid, pan, zoom, _ ->
                    renderer.zoomBy(centroid.x, centroid.y, zoom)
                    renderer.moveBy(-pan.x, -pan.y)
                }
            }
            .pointerInput(acceptTouchInput) {
                if (!acceptTouchInput) return@pointerInput
                detectTapGestures(
                    onTap = { offset ->
                        val (x, y) = renderer.getPrintBedCoordinateFromViewPortPosition(offset.x, offset.y)
                        onTap?.invoke(x, y)
                    },
                    onDoubleTap = { offset ->
                        val oldZoom = renderer.zoom
                        val newZoom = renderer.doubleTapZoom.takeIf { oldZoom != it } ?: 1f
                        coroutineScope.launch {
                            val anim = Animatable(0f)
                            anim.animateTo(1f) {
                                // Linear interpolation between the two zoom levels; at animation
                                // value 0.5, going from 1 to 3 gives 2, applied at the tap point.
                                renderer.zoom(offset.x, offset.y, oldZoom + (newZoom - oldZoom) * this.value)
                            }
                        }
                    },
                )
            }
    )
}

/**
 * Renders into this bitmap by temporarily pointing a fresh CanvasDrawScope's draw params at a
 * Canvas wrapping the bitmap, with the caller's density and layout direction.
 */
private fun ImageBitmap.renderGcode(
    renderer: GcodeRenderer,
    adapter: DrawScopeAdapter,
    density: Density,
    layoutDirection: LayoutDirection,
) {
    try {
        // Create instance that provides access to canvas
        val drawScope = CanvasDrawScope()
        val imageCanvas = Canvas(this)
        val imageSize = size.toSize()

        // Grab the canvas from the drawScope, it's internal type and can't be overwritten, so we must modify it's internals
        drawScope.drawParams.apply {
            // The originals are kept so the scope's params can be put back once rendering is done.
            val originalDensity = this.density
            val originalLayoutDirection = this.layoutDirection
            val originalCanvas = this.canvas
            val originalSize = this.size

            this.density = density
            this.layoutDirection = layoutDirection
            this.canvas = imageCanvas
            this.size = imageSize

            // Render to the bitmap
            imageCanvas.save()
            // The inner catch ensures restore and the parameter reset still run if the renderer
            // throws.
            try {
                renderer.renderGcode(drawScope, adapter)
            } catch (e: Exception) {
                Napier.w("Rendering failed (2)", throwable = e, tag = "GcodeRenderCanvas")
            }
            imageCanvas.restore()

            // Restore internals, important (!)
            this.density = originalDensity
            this.layoutDirection = originalLayoutDirection
            this.canvas = originalCanvas
            this.size = originalSize
        }
    } catch (e: Exception) {
        // The outer catch covers failures while creating the canvas or swapping the params.
        Napier.w("Rendering failed (1)", throwable = e, tag = "GcodeRenderCanvas")
    }
}

/**
 * Runs the renderer's draw with the adapter bound to the given scope for the duration of the call.
 */
private fun GcodeRenderer.renderGcode(drawScope: DrawScope, adapter: DrawScopeAdapter) =
    adapter.withScope(drawScope) {
        draw()
    }

private val ImageBitmap.size get() = IntSize(this.width, this.height)

/**
 * An even renderId selects the first bitmap and an odd one the second, so each increment flips the
 * visible bitmap.
 */
private fun Pair<ImageBitmap, ImageBitmap>.get(renderId: Int) =
    if (renderId % 2 == 0) first else second
