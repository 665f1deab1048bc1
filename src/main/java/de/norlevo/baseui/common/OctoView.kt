package de.norlevo.baseui.common

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import de.norlevo.baseui.R

/**
 * The app's mascot, shown on the splash, sign-in and troubleshooting screens.
 */
class OctoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    init {
        setImageResource(R.drawable.octo_placeholder)
    }
}
