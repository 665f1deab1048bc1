/*
 * Hosts the help launcher as a Compose screen: onCreateView returns the View that
 * ComposeContentWithoutOctoPrint builds from this fragment, its composeInsets and the
 * HelpLauncherView content, without reading any arguments or saved state.
 */
package de.norlevo.octoapp.help.faq

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.norlevo.baseui.compose.framework.helpers.ComposeContentWithoutOctoPrint
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.baseui.compose.screens.help.HelpLauncherView

class HelpFragment : ComposeScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeContentWithoutOctoPrint(this, composeInsets) {
            HelpLauncherView()
        }
    }
}
