/*
 * Edits the overlay look for the launcher or break slot as a local draft, so nothing reaches
 * settings until Save. Each control writes a copy of the draft with one field changed. Images go
 * through pomodoro.overlayImageManager, which holds a picked file as a per-slot draft until Save
 * promotes or discards it. Save settles the final image filename, drops the draft and any replaced
 * image, writes the look into the matching settings field through timer.updateSettings and closes
 * the editor. Private helpers supply the section titles, the labelled sliders, a hex field that
 * only forwards valid colours, and the controls for each text block.
 */
package dev.zalroza.cyvinor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.overlay.TextFontFamilyId
import dev.zalroza.cyvinor.overlay.isValidHexColor
import dev.zalroza.cyvinor.overlay.overlayFontFamily
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * The overlay editor window: edits a draft copy of [slot]'s look. Preview shows the draft, Save
 * stores it (promoting a picked image), Cancel calls [discard].
 */
@Composable
fun OverlayCustomizationContent(slot: OverlaySlot, pomodoro: PomodoroApp, settings: PomodoroSettings, discard: () -> Unit) {
    val images = pomodoro.overlayImageManager
    // saved is recomputed on every recomposition. Save therefore compares against the latest
    // stored look, while draft stays as it was first taken.
    val saved = when (slot) {
        OverlaySlot.Launcher -> settings.launcherOverlay
        OverlaySlot.Break -> settings.breakOverlay
    }
    // Taken once per slot, so later settings emissions don't overwrite the edits.
    var draft by remember(slot) { mutableStateOf(saved) }
    val scope = rememberCoroutineScope()
    AppTheme(darkTheme = false) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SectionTitle("Image")
                // A null filename shows the placeholder text instead.
                Text(draft.imageFilename ?: "No image")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The pick runs in the composition's coroutine scope, which is cancelled if
                    // the editor leaves composition.
                    Button(onClick = {
                        // A cancelled or refused pick keeps the current image.
                        scope.launch { images.pickAsDraft(slot)?.let { draft = draft.copy(imageFilename = it) } }
                    }) { Text("Choose image") }
                    // Clears only the draft's filename. The files on disk are handled by Save.
                    OutlinedButton(onClick = { draft = draft.copy(imageFilename = null) }, enabled = draft.imageFilename != null) {
                        Text("Remove image")
                    }
                }
                // Each slider reports values only inside its range: alpha 0 to 1, scale 0.2 to 3,
                // and offsets -1 to 1.
                LabeledSlider("Image alpha", draft.imageAlpha, 0f..1f) { draft = draft.copy(imageAlpha = it) }
                LabeledSlider("Image scale", draft.imageScale, 0.2f..3f) { draft = draft.copy(imageScale = it) }
                LabeledSlider("Image offset X", draft.imageOffsetX, -1f..1f) { draft = draft.copy(imageOffsetX = it) }
                LabeledSlider("Image offset Y", draft.imageOffsetY, -1f..1f) { draft = draft.copy(imageOffsetY = it) }

                SectionTitle("Background")
                // orEmpty turns a missing background colour into an empty field, which
                // HexColorField leaves unmarked.
                HexColorField("Background colour", draft.backgroundColorHex.orEmpty()) { draft = draft.copy(backgroundColorHex = it) }
                LabeledSlider("Background alpha", draft.backgroundColorAlpha, 0f..1f) { draft = draft.copy(backgroundColorAlpha = it) }

                SectionTitle("Top text")
                // Both text blocks share TextControls, and each callback writes only its own top
                // or bottom field.
                TextControls(
                    text = draft.textTop, onText = { draft = draft.copy(textTop = it) },
                    colorHex = draft.textTopColorHex, onColor = { draft = draft.copy(textTopColorHex = it) },
                    fontSize = draft.textTopFontSize, onFontSize = { draft = draft.copy(textTopFontSize = it) },
                    font = draft.textTopFontFamily, onFont = { draft = draft.copy(textTopFontFamily = it) },
                    offsetX = draft.textTopOffsetX, onOffsetX = { draft = draft.copy(textTopOffsetX = it) },
                    offsetY = draft.textTopOffsetY, onOffsetY = { draft = draft.copy(textTopOffsetY = it) },
                )

                SectionTitle("Bottom text")
                TextControls(
                    text = draft.textBottom, onText = { draft = draft.copy(textBottom = it) },
                    colorHex = draft.textBottomColorHex, onColor = { draft = draft.copy(textBottomColorHex = it) },
                    fontSize = draft.textBottomFontSize, onFontSize = { draft = draft.copy(textBottomFontSize = it) },
                    font = draft.textBottomFontFamily, onFont = { draft = draft.copy(textBottomFontFamily = it) },
                    offsetX = draft.textBottomOffsetX, onOffsetX = { draft = draft.copy(textBottomOffsetX = it) },
                    offsetY = draft.textBottomOffsetY, onOffsetY = { draft = draft.copy(textBottomOffsetY = it) },
                )

                SectionTitle("Centre")
                LabeledSlider("Centre offset X", draft.centerOffsetX, -1f..1f) { draft = draft.copy(centerOffsetX = it) }
                LabeledSlider("Centre offset Y", draft.centerOffsetY, -1f..1f) { draft = draft.copy(centerOffsetY = it) }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Preview hands the unsaved draft to the app and leaves settings untouched.
                    OutlinedButton(onClick = { pomodoro.previewOverlay(slot, draft) }) { Text("Preview") }
                    // Cancel defers entirely to discard. This content does not touch the image
                    // draft itself.
                    OutlinedButton(onClick = discard) { Text("Cancel") }
                    // Example: saved is a.png and the user picks b.png. picked is true, so
                    // promoteDraft's result becomes the image, then discardDraft runs, and a.png
                    // is cleared if it differs from that result. Example: saved is a.png and the
                    // image was removed. picked is false and image is null, so a.png is cleared
                    // and the look stores no image. promoteDraft runs before discardDraft so the
                    // picked file is taken before the draft is dropped.
                    Button(onClick = {
                        // A filename other than the saved one can only come from a pick, so it
                        // names the draft file.
                        val picked = draft.imageFilename != null && draft.imageFilename != saved.imageFilename
                        val image = if (picked) images.promoteDraft(slot) else draft.imageFilename
                        // Drops a draft that was picked and then removed.
                        images.discardDraft(slot)
                        // The replaced or removed image file goes; a same-named one was overwritten.
                        saved.imageFilename?.let { if (it != image) images.clear(it) }
                        val look = draft.copy(imageFilename = image)
                        val current = pomodoro.timer.settings.value
                        pomodoro.timer.updateSettings(
                            when (slot) {
                                // current is read just before the write, so only this slot's look
                                // changes and every other setting keeps its latest value.
                                OverlaySlot.Launcher -> current.copy(launcherOverlay = look)
                                OverlaySlot.Break -> current.copy(breakOverlay = look)
                            },
                        )
                        pomodoro.closeOverlayCustomization()
                    }) { Text("Save") }
                }
            }
        }
    }
}

/**
 * A bold titleMedium heading whose 12 dp top padding adds to the column's 8 dp spacing.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
}

/**
 * Shows the value to two decimals, so 0.5 renders as "Image alpha: 0.50". format uses the default
 * locale, so the decimal mark may be a comma.
 */
@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text("$label: ${"%.2f".format(value)}")
    Slider(value = value, onValueChange = onChange, valueRange = range)
}

/** A `#RRGGBB` field that passes on only valid colours; an invalid entry is marked and kept local. */
@Composable
private fun HexColorField(label: String, initial: String, onValid: (String) -> Unit) {
    // remember has no key, so text starts from initial only once. Later changes to initial from
    // the caller don't reach the field.
    var text by remember { mutableStateOf(initial) }
    // An empty field (no background colour yet) isn't marked.
    val refused = text.isNotEmpty() && !isValidHexColor(text)
    // Every keystroke updates the local text. Only text passing isValidHexColor is forwarded,
    // trimmed, so the draft keeps the last valid colour while an invalid entry stays on screen.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            if (isValidHexColor(it)) onValid(it.trim())
        },
        label = { Text(label) },
        isError = refused,
        // The theme's red focus border looks like the error one, so a refused entry says why.
        supportingText = if (refused) { { Text("Not saved: use #RRGGBB") } } else null,
        singleLine = true,
    )
}

@Composable
private fun TextControls(
    text: String,
    onText: (String) -> Unit,
    colorHex: String,
    onColor: (String) -> Unit,
    fontSize: Float,
    onFontSize: (Float) -> Unit,
    font: String,
    onFont: (String) -> Unit,
    offsetX: Float,
    onOffsetX: (Float) -> Unit,
    offsetY: Float,
    onOffsetY: (Float) -> Unit,
) {
    // The text is forwarded as typed, without any check.
    OutlinedTextField(value = text, onValueChange = onText, label = { Text("Text") }, singleLine = true)
    HexColorField("Text colour", colorHex, onColor)
    // Font size runs from 12 to 160.
    LabeledSlider("Font size", fontSize, 12f..160f, onFontSize)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per id in TextFontFamilyId.ALL, each labelled in its own font. A chip shows as
        // selected only when its id equals font.
        TextFontFamilyId.ALL.forEach { id ->
            FilterChip(selected = id == font, onClick = { onFont(id) }, label = { Text(id, fontFamily = overlayFontFamily(id)) })
        }
    }
    // The offsets use the same -1 to 1 range as the image and centre offsets.
    LabeledSlider("Offset X", offsetX, -1f..1f, onOffsetX)
    LabeledSlider("Offset Y", offsetY, -1f..1f, onOffsetY)
}
