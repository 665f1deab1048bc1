package de.norlevo.baseui.compose.screens

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

/**
 * A screen whose view is Compose content. composeInsets follows the window insets (system bars
 * and cutouts) the content has to keep clear.
 */
abstract class ComposeScreenFragment : Fragment() {

    private val insets = mutableStateOf(Rect())
    protected val composeInsets: State<Rect> = insets

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, windowInsets ->
            val i = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            insets.value = Rect(i.left, i.top, i.right, i.bottom)
            windowInsets
        }
    }
}
