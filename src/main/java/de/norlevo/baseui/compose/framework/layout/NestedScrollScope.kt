package de.norlevo.baseui.compose.framework.layout

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

/**
 * The scroll state of a collapsible header: how far it is collapsed (offset, 0 to -maxOffset).
 */
interface NestedScrollScope {
    val connection: NestedScrollConnection
    var offset: Float
    var maxOffset: Float
    fun collapse(animationSpec: AnimationSpec<Float>? = null)
    fun expand(animationSpec: AnimationSpec<Float>? = null)

    /**
     * Moves the header by delta and returns the part of it used.
     */
    fun consumeScroll(delta: Float): Float
}

/**
 * What the content of a collapsible header screen may do with the header.
 */
interface CollapsibleHeaderScreenScope {
    /**
     * Collapses the header and keeps it collapsed.
     */
    fun collapse()
}

class CollapsibleHeaderScreenScopeImpl(
    private val nestedScroll: NestedScrollScope,
    private val collapsed: MutableState<Boolean>,
) : CollapsibleHeaderScreenScope {
    override fun collapse() {
        collapsed.value = true
        nestedScroll.collapse()
    }
}
