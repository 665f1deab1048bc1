package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import de.norlevo.baseui.compose.theme.OctoAppTheme

/**
 * A single-line text field. The label names the field, the placeholder shows an example while it
 * is empty, and the hint is read out as its description.
 */
@Composable
fun OctoInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    keyBoardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    hint: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    placeholder: String? = null,
    label: String? = null,
    error: String? = null,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier.fillMaxWidth(),
    singleLine = true,
    keyboardOptions = keyBoardOptions,
    keyboardActions = keyboardActions,
    label = (label ?: hint)?.let { { Text(it) } },
    placeholder = placeholder?.let { { Text(it) } },
    trailingIcon = trailing,
    isError = error != null,
    supportingText = error?.let { { Text(it) } },
    textStyle = OctoAppTheme.typography.base,
    colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = OctoAppTheme.colors.inputBackground,
        unfocusedContainerColor = OctoAppTheme.colors.inputBackground,
    ),
)
