/*
 * Tests the break overlay's content and the skip binding it is given. The first test saves a look
 * and a password, skips from focus into the short break and starts it. It then checks that the
 * custom texts and the five-minute countdown show, that a wrong password is refused, and that the
 * right one moves the timer back to focus. The second test calls skipBindingFor directly and
 * checks its two off cases: no skip handler when skipping breaks is not allowed, and no password
 * check when no password is set.
 */
package dev.zalroza.cyvinor

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.platform.createSettingsStore
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.settings.TelemetryConsent
import dev.zalroza.cyvinor.timer.Phase
import dev.zalroza.cyvinor.timer.PomodoroTimer
import dev.zalroza.cyvinor.ui.skipBindingFor
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent

/** The full-screen break window's content during a running short break. */
@OptIn(ExperimentalTestApi::class)
class BreakContentTest {
    private val scope = TestScope()

    @Test
    fun breakShowsItsLookAndSkipsOnlyForThePassword() = runComposeUiTest {
        File(System.getenv("XDG_CONFIG_HOME"), "cyvinor").deleteRecursively()
        val look = OverlayCustomization(textTop = "Stand up", textBottom = "Look away", textTopFontFamily = "serif")
        val settings = PomodoroSettings(breakOverlay = look, skipPassword = "1234", telemetryConsent = TelemetryConsent.Declined)
        createSettingsStore().save(settings)
        val app = PomodoroApp(scope)
        // Skipping from the first focus session lands on the short break, and start then sets it
        // running.
        app.timer.skip()
        app.timer.start()
        scope.runCurrent()
        setContent { BreakContent(app, 48.dp, settings, app.timer.state.collectAsState().value) }
        listOf("Stand up", "Look away", "Short Break", "05:00").forEach { onNodeWithText(it).assertExists() }
        onNodeWithText("Skip break").performClick()
        onNode(hasSetTextAction()).performTextInput("0000")
        onNodeWithText("OK").performClick()
        onNodeWithText("Incorrect password").assertExists()
        // Replacement, not input, so the field holds 1234 instead of 00001234.
        onNode(hasSetTextAction()).performTextReplacement("1234")
        onNodeWithText("OK").performClick()
        // Lets any coroutine that the accepted password queued on the test scope run before the
        // phase is read.
        scope.runCurrent()
        assertEquals(Phase.Work, app.timer.state.value.phase)
    }

    @Test
    fun skipIsOffWithoutAllowSkipBreakAndOpenWithoutPassword() {
        val timer = PomodoroTimer(scope, PomodoroSettings(), null, null)
        assertNull(skipBindingFor(timer, PomodoroSettings(allowSkipBreak = false)).onSkip)
        assertNull(skipBindingFor(timer, PomodoroSettings()).passwordCheck)
    }
}
