/*
 * Lets the user pick one SoundId and hear it. A chip click only reports the choice through
 * onSelect; the chips and Play redraw from the selected value the caller passes back.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.platform.SoundPlayer
import dev.zalroza.cyvinor.sound.SoundId

/** One chip per built-in sound, and Play to hear the chosen one. */
@Composable
fun SoundChoice(
    label: String,
    selected: SoundId,
    soundPlayer: SoundPlayer,
    onSelect: (SoundId) -> Unit,
) {
    Column {
        Text(label)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per SoundId entry, labelled with its enum name, including entries with no
            // file.
            for (sound in SoundId.entries) {
                FilterChip(
                    selected = sound == selected,
                    onClick = { onSelect(sound) },
                    label = { Text(sound.name) },
                )
            }
            // None has no file, so there is nothing to hear.
            TextButton(onClick = { soundPlayer.play(selected) }, enabled = selected.fileName != null) {
                // Plays the selected sound passed in, not the last chip clicked, if the caller
                // hasn't stored that click yet.
                Text("Play")
            }
        }
    }
}
