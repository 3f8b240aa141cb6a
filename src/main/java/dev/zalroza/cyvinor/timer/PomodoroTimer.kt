package dev.zalroza.cyvinor.timer

import dev.zalroza.cyvinor.platform.TimerSnapshot
import dev.zalroza.cyvinor.platform.TimerStateStore
import dev.zalroza.cyvinor.settings.PomodoroSettings
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// A small coroutine-driven Pomodoro state machine. All work/break durations are
// expressed in minutes.
//
// Responsibilities:
//  - Counts remaining time down in a running coroutine while the app is alive.
//  - Reacts to user actions (start, pause, reset, previous, skip).
//  - Advances to the next phase when one completes and starts it automatically
//    unless the whole run has ended, and emits events for observers.
//  - Persists an end-time snapshot via TimerStateStore, so a running timer can be
//    recomputed after the process is killed.
class PomodoroTimer(
    private val scope: CoroutineScope,
    initialSettings: PomodoroSettings,
    initialSnapshot: TimerSnapshot?,
    private val stateStore: TimerStateStore?,
) {
    private val _settings = MutableStateFlow(initialSettings)
    val settings: StateFlow<PomodoroSettings> = _settings.asStateFlow()

    private val _state = MutableStateFlow(initialStateFrom(initialSnapshot, initialSettings))
    val state: StateFlow<TimerState> = _state.asStateFlow()

    /**
     * Extra buffer lets emit, launched from the scope, return without waiting while fewer than
     * eight events are pending for slow collectors. With no collector subscribed, an event is
     * dropped, since the flow keeps no replay.
     */
    private val _events = MutableSharedFlow<TimerEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<TimerEvent> = _events.asSharedFlow()

    private var tickerJob: Job? = null

    init {
        // If the restored snapshot was actively counting down, pick up where it left off.
        val restored = _state.value
        if (restored.running) {
            if (restored.remaining <= Duration.ZERO) {
                // advancePhase suspends to emit events, so an expired restored phase is completed
                // in a coroutine.
                scope.launch { advancePhase() }
            } else {
                startTicker()
            }
        }
        persist() // normalise whatever we loaded back into the store
    }

    /**
     * Updates the duration/count settings. When the timer is idle the current phase is
     * resized to its new length right away; a running phase keeps its current length.
     */
    fun updateSettings(new: PomodoroSettings) {
        // Captured before the new settings are stored; only an idle timer is resized.
        val wasRunning = _state.value.running
        _settings.value = new
        if (!wasRunning) {
            val phase = _state.value.phase
            val duration = durationFor(phase, new)
            _state.update { it.copy(total = duration, remaining = duration) }
            persist()
        }
    }

    /** Starts the countdown for the current phase; a no-op if it is already running. */
    fun start() = startInternal(autoAdvanced = false)

    private fun startInternal(autoAdvanced: Boolean) {
        if (_state.value.running) return
        val current = _state.value
        // "Just started" only when the phase is untouched — not when re-starting after a pause.
        val isFreshPhase = current.remaining == current.total
        _state.update { it.copy(running = true) }
        persist()
        // When advancePhase runs inside the ticker, the current ticker is still active, so no
        // second loop is launched.
        if (tickerJob?.isActive != true) startTicker()
        if (!autoAdvanced && isFreshPhase) {
            scope.launch { _events.emit(TimerEvent.PhaseStarted(current.phase)) }
        }
    }

    private fun startTicker() {
        // Cancelling first keeps a single loop decrementing the remaining time.
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (true) {
                delay(250.milliseconds)
                val current = _state.value
                if (!current.running) break
                // Time is taken off in fixed 250 ms steps rather than measured against the clock,
                // so the countdown follows the delay timing.
                val next = current.remaining - 250.milliseconds
                if (next <= Duration.ZERO) {
                    // Clearing running first lets the startInternal call inside advancePhase pass
                    // its already-running guard. The loop then keeps ticking, because this
                    // coroutine is still the live tickerJob.
                    _state.update { it.copy(remaining = Duration.ZERO, running = false) }
                    // Keep ticking: the next phase may have been started by advancePhase.
                    advancePhase()
                } else {
                    _state.update { it.copy(remaining = next) }
                }
            }
        }
    }

    /** Pauses the countdown, keeping the remaining time so it can be resumed. */
    fun pause() {
        tickerJob?.cancel()
        // Clearing the job makes the next start launch a fresh ticker.
        tickerJob = null
        _state.update { it.copy(running = false) }
        persist()
    }

    /** Resets the current phase back to its full duration and stops it. */
    fun reset() {
        tickerJob?.cancel()
        tickerJob = null
        val current = _state.value
        val duration = durationFor(current.phase, _settings.value)
        _state.update { it.copy(remaining = duration, total = duration, running = false) }
        persist()
        if (current.running) startTicker()
    }

    /**
     * Jumps back to the previous phase in the cycle and stops it — the reverse of
     * [skip]. From a focus session it steps back to the break that preceded it,
     * keeping the completed-session count; from a break it steps back to the previous
     * focus session, taking back the credit that session had earned. The target phase
     * is reset to its full duration and never starts running. A no-op when no focus
     * session has been completed yet, so the cycle can't be stepped behind its beginning.
     */
    fun previous() {
        val current = _state.value
        val settings = _settings.value
        // Clamped to at least one so the modulo below never divides by zero.
        val interval = settings.sessionsBeforeLongBreak.coerceAtLeast(1)
        val (targetPhase, targetCompletedWorkSessions) = when (current.phase) {
            Phase.Work -> {
                // Focus -> the break that followed the last completed focus. It was a long
                // break only when that focus landed on the interval boundary.
                if (current.completedWorkSessions == 0) return
                // With an interval of 4, four completed sessions step back to a long break and
                // five step back to a short break.
                val target = if (current.completedWorkSessions % interval == 0) {
                    Phase.LongBreak
                } else {
                    Phase.ShortBreak
                }
                target to current.completedWorkSessions
            }
            Phase.ShortBreak, Phase.LongBreak -> {
                // Break -> the previous focus session, un-crediting any session it had earned.
                Phase.Work to (current.completedWorkSessions - 1).coerceAtLeast(0)
            }
        }
        // The ticker is stopped only after the early return, so a no-op call leaves a running
        // timer untouched.
        tickerJob?.cancel()
        tickerJob = null
        val duration = durationFor(targetPhase, settings)
        _state.update {
            it.copy(
                phase = targetPhase,
                remaining = duration,
                total = duration,
                running = false,
                completedWorkSessions = targetCompletedWorkSessions,
            )
        }
        persist()
    }

    /**
     * Skips the remaining time of the current phase and moves to the next one. If the
     * timer was running, the next phase is started as well, unless skipping the final
     * focus session ended the whole run, in which case the timer stays stopped.
     */
    fun skip() {
        val wasRunning = _state.value.running
        val wasOnBreak = _state.value.phase.isBreak
        tickerJob?.cancel()
        tickerJob = null
        // Marked stopped before advancing so that startInternal, called afterwards, is not blocked
        // by the running guard.
        _state.update { it.copy(running = false) }
        scope.launch {
            val runComplete = advancePhase(skipped = true)
            if (wasRunning && !runComplete) {
                // Skipping a break goes through start(), so the fresh focus session emits
                // PhaseStarted. Skipping a focus session starts the break silently.
                if (wasOnBreak) start() else startInternal(autoAdvanced = true)
            }
        }
    }

    /**
     * Advances to the next phase, emits the corresponding event and auto-starts the
     * next phase, unless it was skipped or the run has ended. Returns true when this
     * advance ended the whole run (the final focus session was just finished), false
     * otherwise.
     */
    private suspend fun advancePhase(skipped: Boolean = false): Boolean {
        val current = _state.value
        val settings = _settings.value
        val finishedPhase = current.phase

        val newCompleted = if (finishedPhase == Phase.Work) {
            current.completedWorkSessions + 1
        } else {
            current.completedWorkSessions
        }

        // The run ends when the focus session reaching the user-set total is finished.
        // Every focus counts — skipped or not.
        val runComplete = finishedPhase == Phase.Work && newCompleted >= settings.totalSessions

        val nextPhase = when {
            // A finished run wraps back to a fresh focus session.
            runComplete -> Phase.Work
            finishedPhase == Phase.Work -> if (newCompleted % settings.sessionsBeforeLongBreak.coerceAtLeast(1) == 0) {
                Phase.LongBreak
            } else {
                Phase.ShortBreak
            }
            else -> Phase.Work
        }
        val nextDuration = durationFor(nextPhase, settings)
        // Reset the session counter once the run wraps, ready for a fresh set.
        val resetCount = if (runComplete) 0 else newCompleted
        _state.update {
            it.copy(
                phase = nextPhase,
                remaining = nextDuration,
                total = nextDuration,
                running = false,
                completedWorkSessions = resetCount,
            )
        }
        persist()

        // A skip is user-driven and stays silent: it emits neither PhaseEnded nor RunCompleted.
        if (!skipped) {
            if (runComplete) {
                _events.emit(TimerEvent.RunCompleted)
            } else {
                _events.emit(TimerEvent.PhaseEnded(finishedPhase, nextPhase))
            }
        }

        // After a run the user should re-start explicitly, so we never auto-roll into the
        // next session; a skip leaves starting to the caller.
        if (!skipped && !runComplete) startInternal(autoAdvanced = true)

        return runComplete
    }

    private fun persist() {
        // Without a store, state lives only in memory.
        val store = stateStore ?: return
        val state = _state.value
        // One timestamp serves both the end time and savedAt, so the two stay consistent.
        val now = Clock.System.now().toEpochMilliseconds()
        val snapshot = TimerSnapshot(
            phase = state.phase,
            totalSeconds = state.total.inWholeSeconds,
            running = state.running,
            pausedRemainingSeconds = if (state.running) 0 else state.remaining.inWholeSeconds,
            endTimeEpochMs = if (state.running) now + state.remaining.inWholeMilliseconds else 0,
            completedWorkSessions = state.completedWorkSessions,
            savedAtEpochMs = now,
        )
        store.save(snapshot)
    }

    private fun initialStateFrom(snapshot: TimerSnapshot?, settings: PomodoroSettings): TimerState {
        if (snapshot != null && snapshot.running) {
            val total = snapshot.totalSeconds.seconds
            val now = Clock.System.now().toEpochMilliseconds()
            // Remaining time is recomputed from the stored end time. If that moment passed while
            // the process was gone, it clamps to zero and init advances the phase.
            val remainingMs = (snapshot.endTimeEpochMs - now).coerceAtLeast(0)
            return TimerState(
                phase = snapshot.phase,
                running = true,
                remaining = remainingMs.milliseconds,
                total = total,
                completedWorkSessions = snapshot.completedWorkSessions,
            )
        }
        // Only a running snapshot is restored. Otherwise the timer starts a fresh focus session at
        // the configured work length with no completed sessions.
        val duration = settings.workMinutes.minutes
        return TimerState(phase = Phase.Work, remaining = duration, total = duration)
    }

    private fun durationFor(phase: Phase, settings: PomodoroSettings): Duration = when (phase) {
        Phase.Work -> settings.workMinutes.minutes
        Phase.ShortBreak -> settings.shortBreakMinutes.minutes
        Phase.LongBreak -> settings.longBreakMinutes.minutes
    }
}
