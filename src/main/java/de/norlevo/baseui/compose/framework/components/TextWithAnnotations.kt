/*
 * Renders a label in which circle tags become small colored dots between pieces of text.
 * parseCircleTags splits the string into literal and circle parts. The composable caches that
 * split per text and lays the parts out in a spaced Row when at least one circle survives parsing;
 * otherwise it shows the whole string as one Text.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.ext.toCompose
import de.norlevo.octoapp.sharedcommon.utils.HexColor

@Composable
fun TextWithAnnotations(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = OctoAppTheme.typography.label,
    color: Color = OctoAppTheme.colors.normalText,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // Keyed on text so the regex parse reruns only when the string changes, not on every
    // recomposition.
    val parts = remember(text) { parseCircleTags(text) }
    // If every tag had an unparseable color, no circle part exists and the else branch shows the
    // raw string, tags included.
    val hasCircles = parts.any { it is TextPart.ColoredCircle }

    if (hasCircles) {
        // In this branch textAlign only chooses the row arrangement (End packs the parts to the
        // right); the Text children get no textAlign.
        Row(
            modifier = modifier,
            horizontalArrangement = if (textAlign == TextAlign.End) Arrangement.spacedBy(
                OctoAppTheme.dimens.margin01,
                Alignment.End
            ) else Arrangement.spacedBy(OctoAppTheme.dimens.margin01),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight with fill = false lets a long literal shrink and clip or ellipsize
            // instead of pushing the dots out of the row.
            parts.forEach { part ->
                when (part) {
                    is TextPart.ColoredCircle -> Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(part.color),
                    )

                    is TextPart.Literal -> Text(
                        text = part.text,
                        modifier = Modifier.weight(1f, fill = false),
                        color = color,
                        overflow = overflow,
                        maxLines = maxLines,
                        style = style,
                    )
                }
            }
        }
    } else {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            textAlign = textAlign,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
    }
}

/**
 * Group 1 captures the color value; the self-closing slash is optional.
 */
val circleTagRegex = Regex("""<circle\s+color="([^"]+)"\s*/?>""")

// Splits the text into trimmed literal parts and colored circles from <circle color="..."/> tags; invalid colors are dropped
fun parseCircleTags(text: String): List<TextPart> {
    val parts = mutableListOf<TextPart>()
    var lastEnd = 0
    circleTagRegex.findAll(text).forEach { match ->
        if (match.range.first > lastEnd) {
            val before = text.substring(lastEnd, match.range.first).trim()
            if (before.isNotEmpty()) parts.add(TextPart.Literal(before))
        }
        val colorStr = match.groupValues[1].trim()
        // Any failure from HexColor or toCompose becomes null, so a bad tag is skipped rather than
        // crashing.
        val color = try {
            HexColor(colorStr).toCompose()
        } catch (_: Throwable) {
            null
        }
        if (color != null) {
            parts.add(TextPart.ColoredCircle(color))
        }
        // range.last is inclusive, so +1 points just past the tag.
        lastEnd = match.range.last + 1
    }
    // Picks up text after the final tag, or the whole string when no tag matched.
    if (lastEnd < text.length) {
        val remaining = text.substring(lastEnd).trim()
        if (remaining.isNotEmpty()) parts.add(TextPart.Literal(remaining))
    }
    return parts
}
