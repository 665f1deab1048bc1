package de.norlevo.baseui.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The scrolling container of the app's view-based screens.
 */
class OctoScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs)
