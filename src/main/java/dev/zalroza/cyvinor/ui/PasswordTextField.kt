/*
 * Wraps a Material outlined text field for secrets: one line, with every character drawn masked by
 * PasswordVisualTransformation while the real text still reaches onValueChange.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** Single-line text field that hides what is typed. */
@Composable
fun PasswordTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
) {
    // Holds no text of its own; the caller must pass the new text back as value for typing to
    // show.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        isError = isError,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}
