/*
 * Shows the plugin library as a Compose screen, passing it the "category" string taken straight
 * from the fragment's arguments. When there are no arguments or no such key, the screen receives
 * null. ComposeContent is given this fragment, null and composeInsets.
 */
package de.norlevo.octoapp.help.plugins

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.baseui.compose.screens.pluginlibrary.PluginLibraryScreen

class PluginsLibraryFragment : ComposeScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeContent(this, null, composeInsets) {
            PluginLibraryScreen(category = arguments?.getString("category"))
        }
    }
}
