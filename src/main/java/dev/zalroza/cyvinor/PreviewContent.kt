/*
 * Renders a still preview of a customised overlay. It picks the break overlay or the login
 * launcher from the request's slot, and feeds that screen the requested look, the app's image
 * manager and the live timer values.
 */
package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.timer.TimerState
import dev.zalroza.cyvinor.ui.CustomizedBreakOverlay
import dev.zalroza.cyvinor.ui.CustomizedLoginLauncher
import dev.zalroza.cyvinor.ui.theme.AppTheme

/** The full-screen look preview of [request]'s slot; its buttons do nothing. */
@Composable
fun PreviewContent(
    request: PomodoroApp.OverlayPreviewRequest,
    pomodoro: PomodoroApp,
    bottomInset: Dp,
    timerState: TimerState,
) {
    AppTheme(darkTheme = false) {
        when (request.slot) {
            // The break preview shows the timer's real phase and countdown. No skip or password
            // callback is passed, so both stay null.
            OverlaySlot.Break -> CustomizedBreakOverlay(
                look = request.value,
                imageManager = pomodoro.overlayImageManager,
                phase = timerState.phase,
                remaining = timerState.remaining,
                bottomInset = bottomInset,
            )
            // The launcher's Start and Dismiss are empty lambdas, so pressing them in the preview
            // changes nothing.
            OverlaySlot.Launcher -> CustomizedLoginLauncher(
                look = request.value,
                imageManager = pomodoro.overlayImageManager,
                onStart = {},
                onDismiss = {},
                bottomInset = bottomInset,
            )
        }
    }
}
