/*
 * Runs PomodoroTimer on runTest's virtual clock, collecting its events on an unconfined dispatcher
 * so each emission is recorded as it happens. Tests drive start, skip and previous through act and
 * compare whole TimerState values built by state(). They cover the long-break interval, the end of
 * a run, stepping back and forth, and resuming from a saved snapshot.
 */
package dev.zalroza.cyvinor.timer

import dev.zalroza.cyvinor.platform.TimerSnapshot
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.timer.Phase.LongBreak
import dev.zalroza.cyvinor.timer.Phase.ShortBreak
import dev.zalroza.cyvinor.timer.Phase.Work
import dev.zalroza.cyvinor.timer.TimerEvent.PhaseEnded
import dev.zalroza.cyvinor.timer.TimerEvent.PhaseStarted
import dev.zalroza.cyvinor.timer.TimerEvent.RunCompleted
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

/** The timer's rules on virtual time: one-minute focus and short break, two-minute long break every second focus, three per run. */
class PomodoroTimerTest {
    private val settings = PomodoroSettings(
        workMinutes = 1, shortBreakMinutes = 1, longBreakMinutes = 2, sessionsBeforeLongBreak = 2, totalSessions = 3,
    )

    private data class Run(val timer: PomodoroTimer, val events: List<TimerEvent>)

    /**
     * Timer and collector live in backgroundScope, which runTest cancels rather than waits for
     * when the body ends.
     */
    private fun TestScope.run(snapshot: TimerSnapshot? = null, settings: PomodoroSettings = this@PomodoroTimerTest.settings): Run {
        val timer = PomodoroTimer(backgroundScope, settings, snapshot, null)
        val events = mutableListOf<TimerEvent>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { timer.events.toList(events) }
        return Run(timer, events)
    }

    /**
     * runCurrent runs whatever the action scheduled at the current virtual time before the test
     * reads state or events.
     */
    private fun TestScope.act(action: () -> Unit) {
        action()
        runCurrent()
    }

    /**
     * Passes the minutes as both durations. completed counts finished focus sessions: skipping the
     * first focus moves it from 0 to 1.
     */
    private fun state(phase: Phase, running: Boolean, minutes: Int, completed: Int) =
        TimerState(phase, running, minutes.minutes, minutes.minutes, completed)

    @Test
    fun longBreakFallsOnTheIntervalAndTheRunEndsStopped() = runTest {
        val (timer, events) = run()
        act(timer::start)
        val phases = mutableListOf<Phase>()
        // The intervals are focus 1, short break 1, focus 1, long break 2 and last focus 1, with
        // the phase sampled after each. The last sample is Work because the run has reset.
        for (minutes in listOf(1, 1, 1, 2, 1)) {
            advanceTimeBy(minutes.minutes)
            runCurrent()
            phases += timer.state.value.phase
        }
        assertEquals(listOf(ShortBreak, Work, LongBreak, Work, Work), phases)
        assertEquals(
            listOf(
                PhaseStarted(Work), PhaseEnded(Work, ShortBreak), PhaseEnded(ShortBreak, Work),
                PhaseEnded(Work, LongBreak), PhaseEnded(LongBreak, Work), RunCompleted,
            ),
            events,
        )
        // Five idle minutes change nothing: the finished run stays stopped at a fresh first focus
        // with zero sessions.
        advanceTimeBy(5.minutes)
        assertEquals(state(Work, false, 1, 0), timer.state.value)
    }

    @Test
    fun zeroSessionsBeforeALongBreakMakesEveryBreakLong() = runTest {
        val (timer, events) = run(settings = settings.copy(sessionsBeforeLongBreak = 0))
        act(timer::start)
        advanceTimeBy(1.minutes)
        runCurrent()
        assertEquals(state(LongBreak, true, 2, 1), timer.state.value)
        assertEquals(listOf(PhaseStarted(Work), PhaseEnded(Work, LongBreak)), events)
    }

    @Test
    fun previousStepsBackOnlyWithinTheCycle() = runTest {
        val timer = run().timer
        // At the first focus nothing lies before it, so previous leaves the initial state.
        act(timer::previous)
        assertEquals(state(Work, false, 1, 0), timer.state.value)
        // Focus 1 -> short break -> focus 2 -> long break, which is running.
        repeat(3) { act(timer::skip) }
        act(timer::start)
        // previous from the running long break returns to focus 2, paused, and takes back that
        // session's count, so completed goes from 2 to 1.
        act(timer::previous)
        assertEquals(state(Work, false, 1, 1), timer.state.value)
        // Two skips reach focus 3. previous from a focus goes back only to the long break, paused
        // at full length, and keeps completed at 2.
        repeat(2) { act(timer::skip) }
        act(timer::previous)
        assertEquals(state(LongBreak, false, 2, 2), timer.state.value)
    }

    @Test
    fun skipKeepsPausedOrRunningAndIsSilent() = runTest {
        val (timer, events) = run()
        act(timer::skip)
        assertEquals(state(ShortBreak, false, 1, 1), timer.state.value)
        act(timer::start)
        act(timer::skip)
        assertEquals(state(Work, true, 1, 1), timer.state.value)
        act(timer::skip)
        assertEquals(state(LongBreak, true, 2, 2), timer.state.value)
        // Skipping the last focus session ends the run without starting the next one.
        repeat(2) { act(timer::skip) }
        assertEquals(state(Work, false, 1, 0), timer.state.value)
        // Only starts announce anything: the break started by hand and the focus after a skipped break.
        assertEquals(listOf(PhaseStarted(ShortBreak), PhaseStarted(Work), PhaseStarted(Work)), events)
    }

    @Test
    fun expiredSnapshotMovesOnToTheNextPhase() = runTest {
        val now = Clock.System.now().toEpochMilliseconds()
        // The snapshot's times, 5 and 65 seconds before now, put the saved running focus past its
        // end when the timer is built. It moves straight on to a running long break, emitting only
        // PhaseEnded.
        val snapshot = TimerSnapshot(Work, 60, true, 0, now - 5_000, 1, now - 65_000)
        val (timer, events) = run(snapshot)
        runCurrent()
        assertEquals(state(LongBreak, true, 2, 2), timer.state.value)
        assertEquals(listOf<TimerEvent>(PhaseEnded(Work, LongBreak)), events)
    }
}
