/*
 * Shows the terminal screen in Compose content, passing a null instance id and the controller from
 * rememberTerminalController.
 */
package de.norlevo.baseui.compose.screens.terminal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.norlevo.baseui.compose.framework.helpers.ComposeContent
import de.norlevo.baseui.compose.screens.ComposeScreenFragment

/**
 * The terminal of the active printer.
 */
class TerminalFragment : ComposeScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeContent(this, null, composeInsets) {
            TerminalScreen(rememberTerminalController())
        }
}
