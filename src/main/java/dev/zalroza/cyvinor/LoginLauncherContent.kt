package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.ui.CustomizedLoginLauncher
import dev.zalroza.cyvinor.ui.theme.AppTheme

/**
 * The full-screen launcher window. "Begin focus" starts the timer and brings the main window
 * back; dismiss closes the launcher and leaves the app in the tray.
 */
@Composable
fun LoginLauncherContent(
    pomodoro: PomodoroApp,
    bottomInset: Dp,
    settings: PomodoroSettings,
    showLauncher: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
) {
    AppTheme(darkTheme = false) {
        CustomizedLoginLauncher(
            look = settings.launcherOverlay,
            imageManager = pomodoro.overlayImageManager,
            onStart = {
                pomodoro.timer.start()
                showLauncher.value = false
                mainWindowVisible.value = true
            },
            onDismiss = {
                showLauncher.value = false
                mainWindowVisible.value = false
            },
            bottomInset = bottomInset,
            showDismiss = !settings.hideLauncherDismiss,
        )
    }
}
