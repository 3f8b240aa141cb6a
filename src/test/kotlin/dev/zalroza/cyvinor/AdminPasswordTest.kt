/*
 * Tests the admin password gate through the Compose UI. Each test starts from a config that sets
 * the password 1234, protects pause, advance and reset, and declines telemetry. The first test
 * drives the whole App and checks that a user without premium pauses with no prompt. The second
 * renders the password content alone and checks that a wrong entry is reported.
 */
package dev.zalroza.cyvinor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import dev.zalroza.cyvinor.platform.createSettingsStore
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.settings.TelemetryConsent
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent

/** The admin password gate with a password set and every action protected; the licence stays inactive. */
@OptIn(ExperimentalTestApi::class)
class AdminPasswordTest {
    private val scope = TestScope()

    @BeforeTest
    fun freshConfig() {
        // Deleting the cyvinor directory first stops an earlier test's settings or timer state
        // from being restored.
        File(System.getenv("XDG_CONFIG_HOME"), "cyvinor").deleteRecursively()
        createSettingsStore().save(
            PomodoroSettings(
                skipPassword = "1234", requirePasswordToPause = true, requirePasswordToAdvance = true,
                requirePasswordToReset = true, lockOnBreak = false, telemetryConsent = TelemetryConsent.Declined,
            ),
        )
    }

    @Test
    fun freeUserIsNeverAsked() = runComposeUiTest {
        val app = PomodoroApp(scope)
        setContent { App(app) }
        onNodeWithText("Start").performClick()
        // Runs the coroutines that the Start click queued on the virtual-time scope, so the timer
        // is running before Pause is clicked.
        scope.runCurrent()
        onNodeWithText("Pause").performClick()
        onNodeWithText("Start").assertExists()
        assertFalse(app.isPremium.value)
        assertNull(app.pendingAdminAction.value)
    }

    @Test
    fun wrongPasswordIsTold() = runComposeUiTest {
        val app = PomodoroApp(scope)
        setContent { AdminPasswordContent(app, app.timer.settings.value) }
        onNode(hasSetTextAction()).performTextInput("0000")
        onNodeWithText("OK").performClick()
        onNodeWithText("Incorrect password").assertExists()
    }
}
