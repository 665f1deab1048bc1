package de.norlevo.baseui.compose.framework.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import de.norlevo.baseui.compose.framework.helpers.asAnnotatedString
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * Text that keeps the styles and links of formatted (HTML) text. A tapped link goes to
 * onUrlOpened, or, without it, to the current UriHandler.
 */
@Composable
fun OctoText(
    text: CharSequence,
    modifier: Modifier = Modifier,
    style: TextStyle = OctoAppTheme.typography.base,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    onUrlOpened: ((String) -> Unit)? = null,
) = Text(
    text = remember(text, onUrlOpened) { text.asAnnotatedString(onUrlOpened) },
    modifier = modifier,
    style = style,
    color = color,
    textAlign = textAlign,
)
