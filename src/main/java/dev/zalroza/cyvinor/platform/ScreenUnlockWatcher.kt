package dev.zalroza.cyvinor.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Detects when the user has unlocked the desktop (after a real lock screen)
 * and emits a tick.
 *
 * Per-OS detection:
 *   - **macOS**: spawns `log stream` filtered to loginwindow's
 *     `ScreenIsUnlocked` notification.
 *   - **Linux**: spawns `gdbus monitor` against `org.freedesktop.login1`,
 *     listening for the session unlock signal.
 *   - **Windows**: best-effort poll of `OpenInputDesktop` via JNA; the
 *     poller catches re-attachment after a lock.
 */
object ScreenUnlockWatcher {
    /**
     * With no collectors, ticks are dropped rather than replayed; the 8 extra slots let tryEmit
     * succeed while slow collectors catch up.
     */
    private val _unlocks = MutableSharedFlow<Long>(extraBufferCapacity = 8)
    val unlocks: SharedFlow<Long> = _unlocks.asSharedFlow()

    private var process: Process? = null
    private var thread: Thread? = null

    fun start() {
        // Makes start a no-op while running; if a start attempt throws, both stay null and a retry
        // can proceed.
        if (thread != null || process != null) return
        when (currentOs) {
            DesktopOs.MacOs -> startMacOs()
            DesktopOs.Linux -> startLinux()
            DesktopOs.Windows -> startWindowsPoller()
            else -> { /* No reliable signal on this OS — silent no-op. */ }
        }
    }

    fun stop() {
        // Destroying the process makes the reader's readLine return null and ends that thread;
        // interrupt is what stops the Windows poller.
        process?.destroy()
        process = null
        thread?.interrupt()
        thread = null
    }

    // ---------- macOS ----------

    private fun startMacOs() {
        runCatching {
            val proc = ProcessBuilder(
                "log", "stream",
                "--style", "compact",
                "--predicate", "process == \"loginwindow\" AND eventMessage CONTAINS \"ScreenIsUnlocked\"",
            ).redirectErrorStream(true).start()
            // Stored before the reader starts, so stop can still kill the process if spawning the
            // thread fails.
            process = proc
            // Requiring `loginwindow[` rejects lines that only echo the predicate, which has both
            // words but no bracket.
            spawnReader(threadName = "screen-unlock-watcher-macos", proc) { line ->
                line.contains("loginwindow[") && line.contains("ScreenIsUnlocked")
            }
        }.onFailure { it.printStackTrace() }
    }

    // ---------- Linux ----------

    private fun startLinux() {
        runCatching {
            // gdbus monitor emits D-Bus signals as they happen; we watch for
            // the session-level unlock signal.
            val proc = ProcessBuilder(
                "gdbus", "monitor",
                "--system",
                "--dest", "org.freedesktop.login1",
            ).redirectErrorStream(true).start()
            process = proc
            // The trailing space keeps longer member names that begin with Unlock from matching.
            spawnReader(threadName = "screen-unlock-watcher-linux", proc) { line ->
                line.contains(".Session.Unlock ")
            }
        }.onFailure { it.printStackTrace() }
    }

    // ---------- Windows ----------

    /**
     * Polls `OpenInputDesktop` every ~1.5 s. While the desktop is locked,
     * `OpenInputDesktop` fails (returns NULL). When the user unlocks, the
     * input desktop becomes accessible again; we treat the transition
     * locked → unlocked as an unlock.
     */
    private fun startWindowsPoller() {
        val user32 = runCatching {
            Native.load("user32", WinUser32::class.java)
        }.onFailure {
            debug("user32 load failed: ${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull() ?: return
        debug("starting Windows lock poller (OpenInputDesktop)")
        val poller = Thread {
            // Read before the first sleep so a lock already in place at start still yields a tick
            // when it ends.
            var wasLocked = isLocked(user32)
            debug("initial state: locked=$wasLocked")
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // An unlock is noticed up to 1.5 s late, and a lock plus unlock inside one
                    // interval produces no tick.
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    // Sleep clears the interrupt flag when it throws, so the loop condition alone
                    // would not see it.
                    break
                }
                val locked = isLocked(user32)
                if (wasLocked && !locked) {
                    val now = System.currentTimeMillis()
                    debug("unlock detected (input desktop reopened)")
                    _unlocks.tryEmit(now)
                }
                wasLocked = locked
            }
            debug("Windows poller exited")
        }.apply {
            name = "screen-unlock-watcher-windows"
            // Daemon, so the poller never keeps the JVM alive.
            isDaemon = true
            start()
        }
        thread = poller
    }

    /** Diagnostic hook; output is disabled. */
    private fun debug(msg: String) {
    }

    /**
     * Generic stdout-line spawner. A daemon thread reads [proc]'s output line
     * by line and invokes [matches]; on match, emits a tick on [_unlocks]
     * (de-bounced to one tick per second to avoid double-fire on multi-line events).
     */
    private fun spawnReader(threadName: String, proc: Process, matches: (String) -> Boolean) {
        Thread {
            runCatching {
                val reader = proc.inputStream.bufferedReader()
                // Starts at 0, so the first match always emits. Matches at 5000, 5600 and 6100 ms
                // emit at 5000 and 6100 only.
                var lastEmit = 0L
                while (true) {
                    // Null when the process exits or is destroyed; an IOException from a closed
                    // stream is swallowed by runCatching.
                    val line = reader.readLine() ?: break
                    if (matches(line)) {
                        val now = System.currentTimeMillis()
                        // Debounce: consume duplicate signals within a second.
                        if (now - lastEmit > 1000) {
                            lastEmit = now
                            _unlocks.tryEmit(now)
                        }
                    }
                }
            }
        }.apply {
            name = threadName
            isDaemon = true
            start()
        }.also { thread = it }
    }

    @Suppress("FunctionName")
    private interface WinUser32 : Library {
        // HDESK WINAPI OpenInputDesktop(DWORD dwFlags, BOOL fInherit, ACCESS_MASK dwDesiredAccess)
        fun OpenInputDesktop(dwFlags: Int, fInherit: Boolean, dwDesiredAccess: Int): Pointer?
        // BOOL WINAPI CloseDesktop(HDESK hDesk)
        fun CloseDesktop(hDesk: Pointer): Boolean
    }

    private fun isLocked(user32: WinUser32): Boolean {
        // 0x0001 = DESKTOP_READOBJECTS.
        val hdesk = runCatching {
            user32.OpenInputDesktop(0, false, 1)
        }.getOrNull()
        // A failed call is also treated as locked.
        if (hdesk == null || hdesk == Pointer.NULL) return true // locked: input desktop unavailable
        // Closed on every poll so desktop handles don't pile up; a close failure is ignored.
        runCatching { user32.CloseDesktop(hdesk) }
        return false
    }
}
