/*
 * Immutable snapshot of the timer's current phase and countdown.
 */
package dev.zalroza.cyvinor.timer

import kotlin.time.Duration

/**
 * Progress is one minus remaining over total in milliseconds, so 15 of 25 minutes left gives 0.4,
 * and a zero total gives 0.
 */
data class TimerState(
    val phase: Phase = Phase.Work,
    val running: Boolean = false,
    val remaining: Duration = Duration.ZERO,
    val total: Duration = Duration.ZERO,
    val completedWorkSessions: Int = 0,
) {
    /** 0..1 progress within the current phase. */
    val progress: Float
        get() = if (total == Duration.ZERO) 0f
        else 1f - (remaining.inWholeMilliseconds.toFloat() / total.inWholeMilliseconds.toFloat())
}
