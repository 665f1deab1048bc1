/*
 * Draws one menu item from its flows, turns a tap into the call its kind needs and keeps two
 * pieces of dialog state: confirm holds a pending confirmed action, and input opens InputDialog.
 * InputDialog reads a value, parses it as a number where possible and lets the item validate it
 * before handing it over. The same tap handler serves the built-in row and a caller's own button.
 */
package de.norlevo.baseui.compose.menu

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoButtonType
import de.norlevo.baseui.compose.framework.components.OctoInputField
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.octoapp.menu.ConfirmedMenuItem
import de.norlevo.octoapp.menu.InputMenuItem
import de.norlevo.octoapp.menu.MenuHost
import de.norlevo.octoapp.menu.MenuItem
import de.norlevo.octoapp.menu.RevolvingOptionsMenuItem
import de.norlevo.octoapp.menu.ToggleMenuItem
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Shows one menu item and acts on a tap after its kind: a toggle flips, revolving options move to
 * the next option, an input asks for a value, a confirmed item asks first; any other item is
 * clicked.
 */
@Composable
internal fun MenuItemView(
    item: MenuItem,
    host: MenuHost,
    useDescriptions: Boolean,
    modifier: Modifier = Modifier,
    // Draws the item in another form (a pinned item's button) with its toggle state and its tap
    button: (@Composable (toggled: Boolean, onClick: suspend () -> Unit) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Each flow is remembered per item, so collection restarts only when the item changes; kinds
    // without such a flow collect a constant default.
    val toggled by remember(item) { (item as? ToggleMenuItem)?.state ?: flowOf(false) }.collectAsState(false)
    val activeValue by remember(item) { (item as? RevolvingOptionsMenuItem)?.activeValue ?: flowOf(null) }.collectAsState(null)
    // rightDetail wins over an input item's current value; when both are missing the result is
    // null.
    val rightDetail by remember(item) { item.rightDetail ?: (item as? InputMenuItem)?.currentValue ?: flowOf(null) }.collectAsState(null)
    // The message, the confirming button's text and the action it runs
    val confirm = remember { mutableStateOf<Triple<String, String?, suspend () -> Unit>?>(null) }
    val input = remember { mutableStateOf(false) }
    // Null when the item has no revolving options or none of them matches the active value.
    val activeOption = (item as? RevolvingOptionsMenuItem)?.options?.firstOrNull { it.value == activeValue }
    // A toggle is passed the opposite of its last collected state. Revolving example with three
    // options: if the second is active, (1 + 1) % 3 picks the third; if the third is active, (2 +
    // 1) % 3 wraps to the first; with no match, indexOf gives -1 and the first option is picked.
    val onClick: suspend () -> Unit = {
        when (item) {
            is ToggleMenuItem -> item.handleToggleFlipped(host, !toggled)
            is RevolvingOptionsMenuItem -> item.options.takeIf { it.isNotEmpty() }?.let { options ->
                val next = options[(options.indexOf(activeOption) + 1) % options.size]
                item.handleOptionActivated(host, next)
            }

            is InputMenuItem -> input.value = true
            is ConfirmedMenuItem -> item.confirmationMessage?.let { confirm.value = Triple(it, item.confirmationPositiveAction) { item.onClicked(host) } } ?: item.onClicked(host)
            else -> item.onClicked(host)
        }
    }

    // When a button is given, the row is not drawn, but the confirmation and input dialogs below
    // still are.
    if (button != null) button(toggled, onClick) else SimpleMenuItem(
        title = item.title,
        icon = item.icon.painter(),
        style = item.style,
        modifier = modifier.testTag("menu-item:${item.itemId}"),
        enforceSingleLine = item.enforceSingleLine,
        description = item.description?.takeIf { useDescriptions },
        trailing = {
            when {
                // Only the first matching case shows. The switch has no handler of its own, so a
                // tap on it reaches the row's click.
                item is ToggleMenuItem -> Switch(checked = toggled, onCheckedChange = null)
                activeOption != null -> Text(activeOption.label, style = OctoAppTheme.typography.label)
                !rightDetail.isNullOrBlank() -> Text(rightDetail ?: "", style = OctoAppTheme.typography.label, maxLines = 1)
            }
            (item as? ConfirmedMenuItem)?.secondaryButtonIcon?.let { icon ->
                IconButton(onClick = {
                    val action = suspend { item.onSecondaryClicked(host) }
                    item.secondaryConfirmationMessage?.let { confirm.value = Triple(it, item.secondaryConfirmationPositiveAction, action) } ?: scope.launch { action() }
                }) {
                    Icon(painter = icon.painter(), contentDescription = null)
                }
            }
        },
        action = onClick,
    )

    // At most one confirmation is pending at a time; dismissing or cancelling clears it without
    // running the action.
    confirm.value?.let { (message, positiveAction, action) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            text = { Text(message) },
            confirmButton = {
                OctoButton(
                    text = positiveAction ?: stringResource(android.R.string.ok),
                    small = true,
                    onClick = {
                        confirm.value = null
                        // The dialog's own scope ends as it closes; the item's runs the action
                        scope.launch { action() }
                    }
                )
            },
            dismissButton = {
                OctoButton(text = stringResource(android.R.string.cancel), type = OctoButtonType.Link, small = true, onClick = { confirm.value = null })
            },
        )
    }

    if (input.value && item is InputMenuItem) {
        // The field starts from the value shown on the right when the dialog opens. InputDialog
        // remembers its own copy, so later changes of rightDetail do not overwrite what the user
        // types.
        InputDialog(item, host, initial = rightDetail ?: "", onDone = { input.value = false })
    }
}

/**
 * Submits only when onValidateInput returns null. Commas in the text are turned into dots before
 * it is parsed, so "1,5" gives 1.5 and "abc" gives a null number; the validator sees both the raw
 * text and that number.
 */
@Composable
private fun InputDialog(item: InputMenuItem, host: MenuHost, initial: String, onDone: () -> Unit) {
    val value = remember { mutableStateOf(initial) }
    // Cleared on every edit, so an error shows only until the user changes the text.
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(item.title) },
        text = {
            OctoInputField(
                value = value.value,
                onValueChange = { value.value = it; error.value = null },
                modifier = Modifier.testTag("menu-input"),
                keyBoardOptions = KeyboardOptions(
                    keyboardType = when (item.keyboardType) {
                        InputMenuItem.KeyboardType.Text -> KeyboardType.Text
                        InputMenuItem.KeyboardType.Url -> KeyboardType.Uri
                        // Both number kinds map to the same numeric keyboard type.
                        InputMenuItem.KeyboardType.Numbers, InputMenuItem.KeyboardType.NumbersNegative -> KeyboardType.Number
                    }
                ),
                label = item.inputHint,
                error = error.value,
            )
        },
        confirmButton = {
            OctoButton(text = stringResource(R.string.menu___set_value), small = true, onClick = {
                val number = value.value.replace(",", ".").toFloatOrNull()
                error.value = item.onValidateInput(value.value, number)
                if (error.value == null) {
                    // Gets the same raw text and parsed number the validator accepted; the dialog
                    // closes after this call returns.
                    item.onNewInput(host, value.value, number)
                    onDone()
                }
            })
        },
        dismissButton = {
            OctoButton(text = stringResource(android.R.string.cancel), type = OctoButtonType.Link, small = true, onClick = { onDone() })
        },
    )
}
