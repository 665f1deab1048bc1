/*
 * Marks each piece of text content as a literal string or a colored circle.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.ui.graphics.Color

sealed class TextPart {
    data class Literal(val text: String) : TextPart()
    data class ColoredCircle(val color: Color) : TextPart()
}
