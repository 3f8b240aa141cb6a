/*
 * Composes the full App with rememberPomodoroApp after the program's config folder is deleted. It
 * dismisses the first-run prompt with Don't allow and opens settings from the gear. One test edits
 * fields and a sound, returns to the timer, and reads the settings back through a new PomodoroApp.
 * The other enters 0 and checks that an error shows while 25 stays stored.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import dev.zalroza.cyvinor.App
import dev.zalroza.cyvinor.PomodoroApp
import dev.zalroza.cyvinor.rememberPomodoroApp
import dev.zalroza.cyvinor.sound.SoundId
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/** The settings screen as a new user reaches it: the main window's App, from the timer's gear. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    // Surefire points XDG_CONFIG_HOME at target/test-config; each test starts without settings.
    @BeforeTest
    fun newUser() {
        // XDG_CONFIG_HOME must be set; without the folder the next App starts from defaults, such
        // as 25 work minutes.
        File(System.getenv("XDG_CONFIG_HOME"), "cyvinor").deleteRecursively()
    }

    private fun ComposeUiTest.openSettings(): PomodoroApp {
        // setContent composes at once, so app is assigned before it is returned.
        lateinit var app: PomodoroApp
        setContent {
            app = rememberPomodoroApp()
            App(app)
        }
        onNodeWithText("Don't allow").performClick()
        onNodeWithContentDescription("Settings").performClick()
        return app
    }

    @Test
    fun changesShowOnTheTimerAndOutliveARestart() = runComposeUiTest {
        openSettings()
        onNodeWithText("Work minutes").performTextReplacement("1")
        onNodeWithText("Total sessions").performTextReplacement("2")
        // The first Chime is the focus sound's.
        onAllNodesWithText("Chime")[0].performClick()
        onNodeWithContentDescription("Back").performClick()
        onNodeWithText("01:00").assertExists()
        onNodeWithText("Session 1 / 2").assertExists()

        // A second PomodoroApp reads settings.json as the next start of the program would.
        val scope = CoroutineScope(Dispatchers.Default)
        // Built on its own scope outside the composition and cancelled straight after, so only its
        // loaded settings are read.
        val restarted = PomodoroApp(scope).timer.settings.value
        scope.cancel()
        assertEquals(
            Triple(1, 2, SoundId.Chime),
            Triple(restarted.workMinutes, restarted.totalSessions, restarted.focusSound),
        )
    }

    @Test
    fun aRefusedValueKeepsTheStoredOne() = runComposeUiTest {
        val app = openSettings()
        onNodeWithText("Work minutes").performTextReplacement("0")
        onNodeWithText("Enter a whole number above 0; 25 is kept").assertExists()
        assertEquals(25, app.timer.settings.value.workMinutes)
    }
}
