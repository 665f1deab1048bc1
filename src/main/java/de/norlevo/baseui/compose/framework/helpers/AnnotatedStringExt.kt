/*
 * Converts Android Spanned text into a Compose AnnotatedString. It copies the plain characters
 * once, then re-applies each recognised span as a style or link over the same index range.
 */
package de.norlevo.baseui.compose.framework.helpers

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Turns formatted text (bold, italic, underline, colour and links of a Spanned) into an
 * AnnotatedString. Plain text stays as it is. Tapped links go to onUrlOpened, or, without it, to
 * the current UriHandler.
 */
fun CharSequence.asAnnotatedString(onUrlOpened: ((String) -> Unit)? = null): AnnotatedString {
    // Anything that is not Spanned, such as a plain String, keeps its characters and gets no
    // styles.
    val spanned = this as? Spanned ?: return AnnotatedString(toString())
    return buildAnnotatedString {
        // The whole text goes in first, so each span's start and end indices from the Spanned
        // match positions in the built string unchanged.
        append(spanned.toString())
        // Spans of every type are fetched. Kinds other than the four handled below fall through
        // the when and are dropped.
        spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            when (span) {
                is StyleSpan -> addStyle(
                    when (span.style) {
                        // For example, in "Hello world" a bold StyleSpan over 0 to 5 makes "Hello"
                        // bold. A style value other than these three adds an empty SpanStyle.
                        Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                        Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                        Typeface.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
                        else -> SpanStyle()
                    }, start, end
                )

                is UnderlineSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
                is ForegroundColorSpan -> addStyle(SpanStyle(color = Color(span.foregroundColor)), start, end)
                is URLSpan -> addLink(
                    LinkAnnotation.Url(
                        url = span.url,
                        styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
                        linkInteractionListener = onUrlOpened?.let { { link -> it((link as LinkAnnotation.Url).url) } },
                    ), start, end
                )
            }
        }
    }
}
