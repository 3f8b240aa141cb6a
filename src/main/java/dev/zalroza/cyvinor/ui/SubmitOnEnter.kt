package dev.zalroza.cyvinor.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Runs [action] when Enter is pressed in the focused field, and consumes that key. */
fun Modifier.submitOnEnter(action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    val enter = event.key == Key.Enter || event.key == Key.NumPadEnter
    // Only the key-down runs the action, so one press submits once.
    if (enter && event.type == KeyEventType.KeyDown) action()
    enter
}
