/*
 * Wraps a composable block in a full-size ComposeView, themed with the fragment's activity as
 * view-model store, and passes the block insets and a menu host through composition locals.
 */
package de.norlevo.baseui.compose.framework.helpers

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import de.norlevo.baseui.compose.framework.locals.LocalOctoAppInsets
import de.norlevo.baseui.compose.menu.DefaultAndroidMenuHost
import de.norlevo.baseui.compose.menu.LocalAndroidMenuHost
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.requireOctoActivity

/**
 * Call only while the fragment is attached, since requireContext and requireActivity throw
 * otherwise.
 */
fun ComposeContentWithoutOctoPrint(
    fragment: Fragment,
    insets: State<Rect> = staticStateOf(Rect()),
    block: @Composable () -> Unit,
): View = ComposeView(fragment.requireContext()).apply {
    // Both dimensions match the parent, so the view fills whatever space the fragment's container
    // gives it.
    layoutParams = ViewGroup.LayoutParams(
        MATCH_PARENT,
        MATCH_PARENT
    )
    setContent {
        OctoAppTheme(
            viewModelStoreOwner = fragment.requireActivity(),
            activity = fragment.requireOctoActivity(),
            fragmentManager = { fragment.childFragmentManager },
        ) {
            // remember keeps one menu host for this composition, so recompositions reuse it
            // instead of creating a new one.
            val host = remember {
                DefaultAndroidMenuHost(fragment)
            }
            // Reading insets.value inside composition means a change to that state recomposes the
            // block with the new Rect.
            CompositionLocalProvider(
                LocalOctoAppInsets provides insets.value,
                LocalAndroidMenuHost provides host
            ) {
                block()
            }
        }
    }
}
