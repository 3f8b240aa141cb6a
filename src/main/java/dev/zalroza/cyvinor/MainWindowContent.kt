package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import dev.zalroza.cyvinor.ui.PremiumMode
import java.awt.Frame

/**
 * The main window's content: [App], with "get premium" opening the premium window in Celebrate
 * mode and "manage subscription" in Manage mode.
 */
@Composable
fun FrameWindowScope.MainWindowContent(
    pomodoro: PomodoroApp,
    focusRequest: MutableState<Int>,
    licenseSheetMode: MutableState<PremiumMode>,
    licenseWindowOpen: MutableState<Boolean>,
) {
    // Each new focusRequest value restores and raises the window; the first composition's 0 does
    // nothing.
    LaunchedEffect(focusRequest.value) {
        if (focusRequest.value == 0) return@LaunchedEffect
        if (window.extendedState == Frame.ICONIFIED) window.extendedState = Frame.NORMAL
        window.toFront()
        window.requestFocus()
    }
    App(
        app = pomodoro,
        onOpenPremium = {
            licenseSheetMode.value = PremiumMode.Celebrate
            licenseWindowOpen.value = true
        },
        onOpenManageSubscription = {
            licenseSheetMode.value = PremiumMode.Manage
            licenseWindowOpen.value = true
        },
    )
}
