package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A number field that passes on only whole numbers above zero. Anything else (empty, 0, negative,
 * not a number) stays in the field marked as an error, and [value] is left as it was.
 */
@Composable
fun PositiveIntField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // The typed text is kept here, so a refused entry can stay visible while the stored value
    // doesn't change.
    var text by remember { mutableStateOf(value.toString()) }
    val accepted = text.toIntOrNull()?.takeIf { it > 0 }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            it.toIntOrNull()?.takeIf { n -> n > 0 }?.let(onValueChange)
        },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        isError = accepted == null,
        supportingText = if (accepted == null) {
            { Text("Enter a whole number above 0; $value is kept") }
        } else {
            null
        },
    )
}
