/*
 * Wraps CustomizedBreakOverlay in the light theme. It passes in the break look from settings, the
 * timer's phase and remaining time, and the skip callback and password check that skipBindingFor
 * derives from the timer and settings.
 */
package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.timer.TimerState
import dev.zalroza.cyvinor.ui.CustomizedBreakOverlay
import dev.zalroza.cyvinor.ui.skipBindingFor
import dev.zalroza.cyvinor.ui.theme.AppTheme

/** The full-screen break window: the break slot's look, the phase and the time left. */
@Composable
fun BreakContent(pomodoro: PomodoroApp, bottomInset: Dp, settings: PomodoroSettings, timerState: TimerState) {
    // Called on each recomposition with the settings passed in.
    val skip = skipBindingFor(pomodoro.timer, settings)
    AppTheme(darkTheme = false) {
        CustomizedBreakOverlay(
            look = settings.breakOverlay,
            imageManager = pomodoro.overlayImageManager,
            phase = timerState.phase,
            remaining = timerState.remaining,
            bottomInset = bottomInset,
            onSkip = skip.onSkip,
            passwordCheck = skip.passwordCheck,
        )
    }
}
