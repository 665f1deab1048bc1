/*
 * Shows a static splash layout and holds no logic or state.
 */
package de.norlevo.octoapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import de.norlevo.octoapp.databinding.SplashFragmentBinding

/**
 * Shown until the navigation state (MainActivity) moves on.
 */
class SplashFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        SplashFragmentBinding.inflate(inflater, container, false).root
}
