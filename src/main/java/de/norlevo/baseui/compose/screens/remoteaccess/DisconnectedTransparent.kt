/*
 * Composable lambda that always yields a fully transparent color.
 */
package de.norlevo.baseui.compose.screens.remoteaccess

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val DisconnectedTransparent = @Composable { Color.Transparent }
