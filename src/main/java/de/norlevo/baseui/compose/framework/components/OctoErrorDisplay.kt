/*
 * Stacks a centred title, an optional body text and an optional small secondary OctoButton,
 * margin1 apart.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * A message in place of content that could not be shown, with an optional action button.
 */
@Composable
fun OctoErrorDisplay(
    title: AnnotatedString,
    text: AnnotatedString?,
    modifier: Modifier = Modifier,
    actionButtonLabel: String? = null,
    onActionButtonTapped: suspend () -> Unit = {},
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Text(text = title, style = OctoAppTheme.typography.subtitle, textAlign = TextAlign.Center)
    // A null text leaves out the body entirely rather than drawing an empty line.
    text?.let { Text(text = it, style = OctoAppTheme.typography.base, textAlign = TextAlign.Center) }
    // Without a label there is no button, and onActionButtonTapped is never called. With a label,
    // OctoButton shows its progress while the action runs and takes no taps until it ends.
    actionButtonLabel?.let { OctoButton(text = it, small = true, type = OctoButtonType.Secondary, onClick = onActionButtonTapped) }
}
