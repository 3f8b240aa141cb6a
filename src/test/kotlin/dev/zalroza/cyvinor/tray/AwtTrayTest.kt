package dev.zalroza.cyvinor.tray

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import dev.zalroza.cyvinor.timer.Phase
import kotlin.test.Test
import kotlin.time.Duration.Companion.minutes

/** Where no tray can come up (no tray library, or no display as here), the rest of the program still shows. */
@OptIn(ExperimentalTestApi::class)
class AwtTrayTest {
    @Test
    fun windowComesUpWithoutATray() = runComposeUiTest {
        setContent {
            AwtTray(Phase.Work, true, 25.minutes, true, "Focus · 25:00", listOf(TrayMenuItem("Pause", {})))
            Text("main window")
        }
        onNodeWithText("main window").assertExists()
    }
}
