/*
 * Tests the login launcher overlay: its content composable and autoShowLoginLauncher, which shows
 * the launcher after a screen unlock. The first test renders the content behind a showLauncher
 * flag. It checks that Dismiss is hidden while hideLauncherDismiss is set, and that Dismiss clears
 * both flags without starting the timer. It also checks that Begin focus starts the timer, hides
 * the launcher and sets the main window flag. The second test sends unlock ticks by hand and
 * checks that the launcher appears only while it is enabled and the timer is idle.
 */
package dev.zalroza.cyvinor

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.platform.ScreenUnlockWatcher
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalTestApi::class)
class LoginLauncherTest {
    @Test
    fun beginFocusStartsTheTimerAndDismissLeavesTheAppInTheTray() = runComposeUiTest {
        // A real dispatcher, not virtual time, so the app's coroutines run on their own; the scope
        // is cancelled at the end.
        val scope = CoroutineScope(Dispatchers.Default)
        val app = PomodoroApp(scope)
        // The test config is shared, so a timer an earlier run left running is restored here.
        app.timer.pause()
        val settings = app.timer.settings.value.copy(
            launcherOverlayEnabled = true,
            hideLauncherDismiss = true,
            launcherOverlay = OverlayCustomization(textTop = "Launcher look"),
            breakOverlay = OverlayCustomization(textTop = "Break look"),
        )
        app.timer.updateSettings(settings)
        val showLauncher = mutableStateOf(true)
        val mainWindow = mutableStateOf(true)
        setContent {
            if (showLauncher.value) {
                LoginLauncherContent(app, 0.dp, app.timer.settings.collectAsState().value, showLauncher, mainWindow)
            }
        }
        // The launcher look shows, not the break look; onFirst allows the text to sit in more than
        // one node.
        onAllNodesWithText("Launcher look").onFirst().assertExists()
        onNodeWithText("Dismiss").assertDoesNotExist()

        // The content collects the timer's settings, so this update alone makes the Dismiss button
        // appear.
        app.timer.updateSettings(settings.copy(hideLauncherDismiss = false))
        onNodeWithText("Dismiss").performClick()
        assertFalse(showLauncher.value)
        assertFalse(mainWindow.value)
        assertFalse(app.timer.state.value.running)

        showLauncher.value = true
        // The first clickable node is the round Begin focus button.
        onAllNodes(hasClickAction()).onFirst().performClick()
        assertTrue(app.timer.state.value.running)
        assertFalse(showLauncher.value)
        assertTrue(mainWindow.value)
        app.timer.pause()
        scope.cancel()
    }

    @Test
    fun anUnlockShowsTheLauncherOnlyWhileItIsEnabledAndTheTimerIdle() = runTest {
        @Suppress("UNCHECKED_CAST")
        val unlocks = ScreenUnlockWatcher::class.java.getDeclaredField("_unlocks")
            .apply { isAccessible = true }.get(null) as MutableSharedFlow<Long>
        val app = PomodoroApp(backgroundScope)
        val showLauncher = mutableStateOf(false)
        // The loop runs in backgroundScope, which runTest cancels when the test body returns.
        backgroundScope.launch { autoShowLoginLauncher(app, showLauncher) }
        runCurrent()
        // A tick as the watcher's reader sends it.
        val unlock = { unlocks.tryEmit(System.currentTimeMillis()); runCurrent() }
        val settings = app.timer.settings.value

        app.timer.updateSettings(settings.copy(launcherOverlayEnabled = false))
        unlock()
        assertFalse(showLauncher.value)

        app.timer.updateSettings(settings.copy(launcherOverlayEnabled = true))
        app.timer.start()
        unlock()
        assertFalse(showLauncher.value)

        app.timer.pause()
        unlock()
        assertTrue(showLauncher.value)
    }
}
