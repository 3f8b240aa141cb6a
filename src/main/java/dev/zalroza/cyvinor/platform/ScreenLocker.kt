package dev.zalroza.cyvinor.platform

import kotlin.time.Duration

/** Per-OS implementation of locking the desktop at end-of-focus. */
interface ScreenLocker {
    /**
     * Only mode, lockForBreak and release lack defaults; every implementation must supply them.
     */
    val mode: BreakBlockMode
    fun lockForBreak(duration: Duration)
    fun release()
    /** Optional one-time setup guidance shown in the UI. Null if no setup is needed. */
    val setupInstructions: String? get() = null
    /**
     * Trigger a short lock for testing whether the OS lock actually fires.
     * Default implementation: not supported on this implementation.
     */
    fun testLock(): LockTestResult = LockTestResult.Unsupported
}
