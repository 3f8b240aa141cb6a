package dev.zalroza.cyvinor

import androidx.compose.runtime.MutableState
import dev.zalroza.cyvinor.platform.ScreenUnlockWatcher

/**
 * Shows the launcher again on every screen unlock while it is enabled and the timer isn't
 * running. Runs until the calling coroutine is cancelled.
 */
suspend fun autoShowLoginLauncher(pomodoro: PomodoroApp, showLauncher: MutableState<Boolean>) {
    ScreenUnlockWatcher.unlocks.collect {
        if (pomodoro.timer.settings.value.launcherOverlayEnabled && !pomodoro.timer.state.value.running) {
            showLauncher.value = true
        }
    }
}
