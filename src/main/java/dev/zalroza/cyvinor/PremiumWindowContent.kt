package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.zalroza.cyvinor.ui.PremiumMode

@Composable
fun PremiumWindowContent(pomodoro: PomodoroApp, licenseSheetMode: MutableState<PremiumMode>) {
}
