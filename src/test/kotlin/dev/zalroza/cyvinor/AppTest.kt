package dev.zalroza.cyvinor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.zalroza.cyvinor.platform.createSettingsStore
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.settings.TelemetryConsent
import dev.zalroza.cyvinor.sound.SoundId
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.TestScope

/** The main window's content as main() shows it, over a fresh config with one-minute phases; the app's scope runs on virtual time. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val scope = TestScope()

    @BeforeTest
    fun freshConfig() {
        File(System.getenv("XDG_CONFIG_HOME"), "cyvinor").deleteRecursively()
        createSettingsStore().save(
            PomodoroSettings(
                workMinutes = 1, shortBreakMinutes = 1, longBreakMinutes = 2, sessionsBeforeLongBreak = 2,
                totalSessions = 3, lockOnBreak = false, telemetryConsent = TelemetryConsent.Declined,
            ),
        )
    }

    private fun ComposeUiTest.pass(seconds: Int) {
        scope.testScheduler.advanceTimeBy(seconds * 1000L)
        scope.testScheduler.runCurrent()
        waitForIdle()
    }

    private fun ComposeUiTest.shows(vararg texts: String) = texts.forEach { onNodeWithText(it).assertExists() }

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        pass(0)
    }

    @Test
    fun timerScreenRunsPomodoros() = runComposeUiTest {
        setContent { App(PomodoroApp(scope)) }
        shows("Focus", "01:00", "Session 1 / 3", "Start")
        onNodeWithText("Previous").assertIsNotEnabled()
        click("Start")
        pass(15)
        click("Pause")
        pass(10)
        shows("00:45", "Start")
        // Reset asks first; the dialog's own Reset button restores the full phase.
        click("Reset")
        shows("Reset session?")
        onNode(hasText("Reset") and hasAnyAncestor(isDialog())).performClick()
        shows("01:00")
        click("Start")
        pass(60)
        shows("Short Break", "01:00", "Session 1 / 3", "Pause")
        click("Skip")
        shows("Focus", "Session 2 / 3", "Pause")
        // The second focus session lands on sessionsBeforeLongBreak.
        pass(60)
        shows("Long Break", "02:00", "Session 2 / 3")
        click("Previous")
        shows("Focus", "01:00", "Session 2 / 3", "Start")
        click("Skip")
        shows("Long Break", "02:00", "Start")
        click("Start")
        pass(120)
        shows("Focus", "Session 3 / 3")
        // The last focus session ends the run, which waits for a new Start.
        pass(60)
        shows("Focus", "01:00", "Session 1 / 3", "Start")
        pass(5)
        shows("01:00")
    }

    @Test
    fun cuesPlayOnPhaseStartEndAndRunEnd() = runComposeUiTest {
        createSettingsStore().save(createSettingsStore().load().copy(totalSessions = 2))
        // Clips come from the recording mixer even where a sound card is present.
        System.setProperty("javax.sound.sampled.Clip", "${RecordingMixerProvider::class.java.name}#recording")
        RecordingMixerProvider.started.clear()
        setContent { App(PomodoroApp(scope)) }
        click("Start")
        // Focus ends into a break, the break into focus, and the second focus ends the run.
        repeat(3) { pass(60) }
        // DesktopSoundPlayer plays on its own thread.
        waitUntil(timeoutMillis = 5_000) { RecordingMixerProvider.started.size >= 4 }
        val pcm = SoundId.entries.filter { it.fileName != null }.associateBy {
            AudioSystem.getAudioInputStream(javaClass.getResource("/sounds/${it.fileName}")).readAllBytes().toList()
        }
        val played = RecordingMixerProvider.started.map { pcm[it.toList()] }
        assertEquals(listOf(SoundId.Ding, SoundId.Chime, SoundId.Ding, SoundId.Ding), played)
    }
}
