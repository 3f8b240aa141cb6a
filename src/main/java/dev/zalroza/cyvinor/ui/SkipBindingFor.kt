package dev.zalroza.cyvinor.ui

import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.timer.PomodoroTimer

/** Skip for a break overlay: allowed by [PomodoroSettings.allowSkipBreak], behind the skip password when one is set. */
fun skipBindingFor(timer: PomodoroTimer, settings: PomodoroSettings): SkipBinding {
    val password = settings.skipPassword
    return SkipBinding(
        onSkip = if (settings.allowSkipBreak) timer::skip else null,
        passwordCheck = if (password.isEmpty()) null else { input -> input == password },
    )
}
