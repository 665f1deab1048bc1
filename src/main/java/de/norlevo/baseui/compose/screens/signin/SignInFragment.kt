/*
 * Hosts the sign-in screen without a printer context. It hands SignInScreen the SignInViewModel as
 * its controller, together with the view model's state collected against the view's lifecycle.
 */
package de.norlevo.baseui.compose.screens.signin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.norlevo.baseui.compose.framework.helpers.ComposeContentWithoutOctoPrint
import de.norlevo.baseui.compose.screens.ComposeScreenFragment

/**
 * Hosts the sign-in; it ends with the printer saved and active.
 */
class SignInFragment : ComposeScreenFragment() {

    private val viewModel by viewModels<SignInViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sign-in starts only on first creation. The view model outlives recreation, so
        // starting again would reset a sign-in in progress.
        if (savedInstanceState == null) viewModel.start(SignInFragmentArgs.fromBundle(requireArguments()).instanceId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ComposeContentWithoutOctoPrint(this, composeInsets) {
            // Collection pauses while the lifecycle is below STARTED, and the last value keeps
            // showing.
            val state by viewModel.state.collectAsStateWithLifecycle()
            SignInScreen(state, viewModel)
        }
}
