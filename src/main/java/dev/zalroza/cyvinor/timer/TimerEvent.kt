/*
 * Timer events: a phase starting, a phase ending with its successor, or the run completing.
 */
package dev.zalroza.cyvinor.timer

sealed interface TimerEvent {
    data class PhaseStarted(val phase: Phase) : TimerEvent
    data class PhaseEnded(val ended: Phase, val next: Phase) : TimerEvent
    data object RunCompleted : TimerEvent
}
