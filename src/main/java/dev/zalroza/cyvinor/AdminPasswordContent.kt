/*
 * Renders a light-themed dialog body with one password field, an optional error line, and Cancel
 * and OK buttons. It settles the pending protected action through
 * pomodoro.resolvePendingAdminAction. Typed text lives in local remembered state and is compared
 * with settings.skipPassword when OK is clicked or Enter is pressed. A match passes true, a
 * mismatch only raises the local error flag, and Cancel passes false without checking anything.
 */
package dev.zalroza.cyvinor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.cancel
import cyvinor.composeapp.generated.resources.incorrect_password
import cyvinor.composeapp.generated.resources.ok
import cyvinor.composeapp.generated.resources.password
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.ui.PasswordTextField
import dev.zalroza.cyvinor.ui.submitOnEnter
import dev.zalroza.cyvinor.ui.theme.AppTheme
import org.jetbrains.compose.resources.stringResource

/**
 * Asks for the admin password (the skip password) before the pending protected action runs.
 * The right password approves it; Cancel rejects it.
 */
@Composable
fun AdminPasswordContent(pomodoro: PomodoroApp, settings: PomodoroSettings) {
    // Kept across recompositions only. If this content leaves composition, the input starts empty
    // again.
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the content first composes, letting the user
    // type straight away.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Shared by the OK button and the Enter key. It is an exact string comparison, and a wrong
    // entry keeps the typed text so it can be corrected.
    val attempt = {
        if (input == settings.skipPassword) pomodoro.resolvePendingAdminAction(true) else error = true
    }
    AppTheme(darkTheme = false) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Every edit clears error, so the red field state and the message below it
                // disappear as soon as the user types again.
                PasswordTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        error = false
                    },
                    label = stringResource(Res.string.password),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).submitOnEnter(attempt),
                    isError = error,
                )
                // Rendered only after a failed attempt and before the next edit.
                if (error) {
                    Text(
                        text = stringResource(Res.string.incorrect_password),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Rejects the pending action without looking at the input.
                    TextButton(onClick = { pomodoro.resolvePendingAdminAction(false) }) {
                        Text(stringResource(Res.string.cancel))
                    }
                    TextButton(onClick = attempt) { Text(stringResource(Res.string.ok)) }
                }
            }
        }
    }
}
