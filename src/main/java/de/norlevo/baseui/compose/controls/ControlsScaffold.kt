package de.norlevo.baseui.compose.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import de.norlevo.baseui.compose.framework.components.OctoIconButton
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * Where a control stands while the controls list is edited. The app has no edit mode, so every
 * control shows as it does in the previews.
 */
class EditState private constructor() {
    companion object {
        val forPreview = EditState()
    }
}

/**
 * One control of the controls list: its title, an optional action beside the title (a settings
 * or open button, tagged "<testTag>-action") and its content.
 */
@Composable
fun ControlsScaffold(
    title: String,
    editState: EditState,
    modifier: Modifier = Modifier,
    testTag: String = title,
    actionIcon: Int? = null,
    actionDescription: String? = null,
    onAction: suspend () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = modifier
        .fillMaxWidth()
        .padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin1)
        .testTag(testTag),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, style = OctoAppTheme.typography.title, modifier = Modifier.weight(1f))
        actionIcon?.let {
            OctoIconButton(painter = painterResource(it), contentDescription = actionDescription, modifier = Modifier.testTag("$testTag-action"), onClick = onAction)
        }
    }
    content()
}
