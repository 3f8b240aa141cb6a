/*
 * Draws the timer screen from the timer's state and settings flows and redraws whenever either
 * emits. The phase picks one accent colour, shared by the phase title and the progress ring. Every
 * button except Start goes through a callback parameter, and each callback defaults to the
 * matching timer method. Reset takes two steps: the button only sets a local flag, and onReset
 * runs only when the dialog is confirmed.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zalroza.cyvinor.timer.Phase
import dev.zalroza.cyvinor.timer.PomodoroTimer
import dev.zalroza.cyvinor.ui.icons.Pause
import dev.zalroza.cyvinor.ui.icons.Replay
import dev.zalroza.cyvinor.ui.icons.SkipNext
import dev.zalroza.cyvinor.ui.icons.SkipPrevious

/**
 * Callers can replace pause, skip, reset and previous, for example to add side effects. There is
 * no start parameter, so Start always calls timer.start() directly.
 */
@Composable
fun TimerScreen(
    timer: PomodoroTimer,
    onOpenSettings: () -> Unit,
    onPause: () -> Unit = { timer.pause() },
    onSkip: () -> Unit = { timer.skip() },
    onReset: () -> Unit = { timer.reset() },
    onPrevious: () -> Unit = { timer.previous() },
) {
    // Delegated reads turn each flow into Compose state, so every new state or settings value
    // recomposes this function with the latest snapshot.
    val state by timer.state.collectAsState()
    val settings by timer.settings.collectAsState()
    // The flag lives only in this composition. Recomposition keeps it, but it resets to false if
    // the screen leaves composition.
    var confirmResetVisible by remember { mutableStateOf(false) }

    // The when has no else branch, so it must name every Phase. A new phase will not compile until
    // it is given a colour here.
    val accent = when (state.phase) {
        Phase.Work -> MaterialTheme.colorScheme.secondary
        Phase.ShortBreak, Phase.LongBreak -> MaterialTheme.colorScheme.primary
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = state.phase.displayName(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = accent,
            )
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = "Settings")
            }
        }

        Box(contentAlignment = Alignment.Center) {
            // Both arcs use the same inset box: 14 px from each side, so on a 260 dp canvas the
            // box is 28 px smaller in each dimension. The stroke is centred on that box, so the
            // ring's outer edge stays 7 px inside the canvas.
            Canvas(modifier = Modifier.size(260.dp)) {
                // Raw floats on the canvas are pixels, so this width does not scale with density
                // the way the dp values do.
                val stroke = 14f
                drawArc(
                    color = accent.copy(alpha = 0.15f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(stroke, stroke),
                    size = Size(size.width - stroke * 2, size.height - stroke * 2),
                    style = Stroke(width = stroke),
                )
                // The sweep starts at -90°, which is twelve o'clock, and grows clockwise with
                // progress. A progress of 0.25 sweeps 90° to three o'clock, and 1.0 closes the
                // ring over the faint full-circle track.
                drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 360f * state.progress,
                    useCenter = false,
                    topLeft = Offset(stroke, stroke),
                    size = Size(size.width - stroke * 2, size.height - stroke * 2),
                    style = Stroke(width = stroke),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = state.remaining.formatMmSs(),
                    fontSize = 72.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = FontFamily.Monospace,
                )
                // The current work session counts only while a work phase is running
                val sessionNumber = state.completedWorkSessions + if (state.phase == Phase.Work) 1 else 0
                // With two completed sessions this shows "Session 3 / N" during work and "Session
                // 2 / N" during a break.
                Text(
                    text = "Session $sessionNumber / ${settings.totalSessions}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        }

        // Previous is disabled only in a work phase with no completed sessions, which is the very
        // first session. Every break, and every later work phase, leaves it enabled.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The side buttons carry their word beside the icon; the narrower padding and Start
            // button keep the row inside the 460 dp window.
            FilledTonalButton(
                onClick = onPrevious,
                enabled = !(state.phase == Phase.Work && state.completedWorkSessions == 0),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Icon(Icons.Default.SkipPrevious, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Previous")
            }

            // The same button toggles on state.running. Its icon, description and label are all
            // chosen from that one flag on each recomposition, so they cannot disagree.
            ElevatedButton(
                onClick = { if (state.running) onPause() else timer.start() },
                modifier = Modifier
                    .width(136.dp)
                    .height(56.dp),
            ) {
                Icon(
                    if (state.running) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (state.running) "Pause" else "Start",
                )
                Spacer(Modifier.width(8.dp))
                Text(if (state.running) "Pause" else "Start")
            }

            FilledTonalButton(
                onClick = onSkip,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Icon(Icons.Default.SkipNext, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Skip")
            }
        }

        // This does not reset anything. It only shows the confirmation dialog below.
        FilledTonalButton(onClick = { confirmResetVisible = true }) {
            Icon(Icons.Default.Replay, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            Text("Reset")
        }

        // This is only a notice shown when the setting is on. Nothing in this screen locks the
        // screen.
        if (settings.lockOnBreak) {
            Text(
                text = "Screen will lock during breaks",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
    }

    // The dialog sits after the Column but in the same composable, so it reads the same flag.
    // Dismissing it or pressing Cancel only clears the flag.
    if (confirmResetVisible) {
        // Confirm clears the flag before calling onReset, so the dialog closes even if the reset
        // triggers a recomposition.
        AlertDialog(
            onDismissRequest = { confirmResetVisible = false },
            title = { Text("Reset session?") },
            text = { Text("This will stop the timer and clear the current session progress.") },
            confirmButton = {
                TextButton(onClick = { confirmResetVisible = false; onReset() }) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { confirmResetVisible = false }) { Text("Cancel") }
            },
        )
    }
}
