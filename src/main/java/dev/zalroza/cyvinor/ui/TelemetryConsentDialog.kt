package dev.zalroza.cyvinor.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks once whether anonymous usage events may be sent. */
@Composable
fun TelemetryConsentDialog(onAllow: () -> Unit, onDeny: () -> Unit) {
    AlertDialog(
        // Clicking outside decides nothing; the dialog stays until a choice is made.
        onDismissRequest = {},
        title = { Text("Help improve CyviNor?") },
        text = {
            Text(
                "Allow sending anonymous usage events (app started, timer phases completed, premium " +
                    "window, sign-in and licence steps) with a random ID, the app version, your locale and " +
                    "whether premium is active. No timer contents or personal data are sent. You can say no.",
            )
        },
        confirmButton = { TextButton(onClick = onAllow) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onDeny) { Text("Don't allow") } },
    )
}
