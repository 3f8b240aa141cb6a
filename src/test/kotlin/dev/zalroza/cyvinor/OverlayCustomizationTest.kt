/*
 * Tests the overlay customization editor and the preview content through their composables. Both
 * run on a real Default dispatcher that each test cancels when done. The first test removes a
 * stored break image, types a colour and a top text, previews, saves, and checks what reaches the
 * settings and the file system. The second renders the preview for the break slot and then for the
 * launcher slot. It checks that neither Dismiss nor the first clickable button starts the timer.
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.timer.Phase
import dev.zalroza.cyvinor.timer.TimerState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

@OptIn(ExperimentalTestApi::class)
class OverlayCustomizationTest {
    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun saveStoresTheEditedDraftAndClearsTheRemovedImage() = runComposeUiTest {
        val app = PomodoroApp(scope)
        // A real file in the config's overlays folder, so the test can check that saving with the
        // image removed deletes it.
        val image = File(System.getenv("XDG_CONFIG_HOME"), "cyvinor/overlays/break.png").apply { writeText("old") }
        app.timer.updateSettings(app.timer.settings.value.copy(breakOverlay = OverlayCustomization(imageFilename = image.name)))
        app.openOverlayCustomization(OverlaySlot.Break)
        var discarded = false
        setContent {
            OverlayCustomizationContent(OverlaySlot.Break, app, app.timer.settings.collectAsState().value) { discarded = true }
        }
        onNodeWithText("Remove image").performClick()
        onNodeWithText("Background colour").performTextInput("#12AB3")
        onAllNodesWithText("Text").onFirst().performScrollTo().performTextInput("Stretch")
        onNodeWithText("Preview").performScrollTo().performClick()
        // The five-character colour is refused.
        assertEquals(OverlayCustomization(textTop = "Stretch"), app.overlayPreview.value?.value)

        // Appending a sixth digit makes the colour valid, and it is saved exactly as typed.
        onNodeWithText("#12AB3").performScrollTo().performTextInput("4")
        onNodeWithText("Save").performScrollTo().performClick()
        val saved = OverlayCustomization(backgroundColorHex = "#12AB34", textTop = "Stretch")
        assertEquals(saved, app.timer.settings.value.breakOverlay)
        assertFalse(image.exists())
        // Saving also closes the editor; Cancel clicked afterwards still calls the discard lambda.
        assertNull(app.overlayCustomizationOpen.value)

        onNodeWithText("Cancel").performClick()
        assertTrue(discarded)
        scope.cancel()
    }

    @Test
    fun previewShowsTheRequestedSlotWithInertButtons() = runComposeUiTest {
        val app = PomodoroApp(scope)
        // The test config is shared, so a timer an earlier run left running is restored here.
        app.timer.pause()
        val look = OverlayCustomization(textTop = "Stretch")
        val request = mutableStateOf(PomodoroApp.OverlayPreviewRequest(OverlaySlot.Break, look))
        // 245 of 300 seconds left, which the overlay prints as 04:05.
        val break1 = TimerState(phase = Phase.ShortBreak, running = true, remaining = 245.seconds, total = 300.seconds)
        setContent { PreviewContent(request.value, app, 0.dp, break1) }
        onNodeWithText("Stretch").assertExists()
        onNodeWithText("04:05").assertExists()

        request.value = PomodoroApp.OverlayPreviewRequest(OverlaySlot.Launcher, look)
        onNodeWithText("Dismiss").performClick()
        // In the launcher slot the first clickable node is the Begin focus button; in a preview it
        // must leave the timer stopped.
        onAllNodes(hasClickAction()).onFirst().performClick()
        onAllNodesWithText("Stretch").onFirst().assertExists()
        assertFalse(app.timer.state.value.running)
        scope.cancel()
    }
}
