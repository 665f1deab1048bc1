/*
 * Converts a HexColor to a Compose Color through Android's parseColor, which throws on a malformed
 * value.
 */
package de.norlevo.baseui.ext

import androidx.compose.ui.graphics.Color
import de.norlevo.octoapp.sharedcommon.utils.HexColor

fun HexColor.toCompose() = Color(android.graphics.Color.parseColor(hex))
