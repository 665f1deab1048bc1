package de.norlevo.baseui.compose.screens.remoteaccess

import androidx.compose.runtime.Composable

/**
 * Reads buttonColor at each invocation rather than capturing it once.
 */
val DisconnectedButtonColor = @Composable { buttonColor }
