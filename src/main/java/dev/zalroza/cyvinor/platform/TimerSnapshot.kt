package dev.zalroza.cyvinor.platform

import dev.zalroza.cyvinor.timer.Phase
import kotlinx.serialization.Serializable

/**
 * On-disk representation of the timer state.
 * Uses wall-clock timestamps so the snapshot is meaningful across process restarts.
 */
@Serializable
data class TimerSnapshot(
    val phase: Phase,
    val totalSeconds: Long,
    val running: Boolean,
    val pausedRemainingSeconds: Long,
    val endTimeEpochMs: Long,
    val completedWorkSessions: Int,
    val savedAtEpochMs: Long,
    val bootTimeEpochSeconds: Long = 0L,
)
