/*
 * Builds the fragment's view by reading the required instanceId navigation argument and hosting
 * TuneControlsScreen for that instance inside ComposeContent with the fragment's insets.
 */
package de.norlevo.baseui.compose.controls.tune

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.screens.ComposeScreenFragment

class TuneControlsFragment : ComposeScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws IllegalArgumentException if the argument is missing or null.
        val instanceId = TuneControlsFragmentArgs.fromBundle(requireArguments()).instanceId
        return ComposeContent(this, instanceId, composeInsets) {
            TuneControlsScreen(instanceId)
        }
    }
}
