package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.settings.PomodoroSettings

@Composable
fun OverlayCustomizationContent(slot: OverlaySlot, pomodoro: PomodoroApp, settings: PomodoroSettings, discard: () -> Unit) {
}
