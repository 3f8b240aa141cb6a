package dev.zalroza.cyvinor.platform

import kotlin.time.Duration

/**
 * Desktop break presentation: a system overlay on macOS, Linux and Windows, an inline overlay elsewhere.
 */
internal class DesktopScreenLocker : ScreenLocker {

  /**
   * This when is exhaustive, so a new DesktopOs constant must be given a mode here.
   */
  override val mode: BreakBlockMode = when (currentOs) {
    DesktopOs.MacOs, DesktopOs.Linux, DesktopOs.Windows -> BreakBlockMode.SystemOverlay
    DesktopOs.Other -> BreakBlockMode.InlineOverlay
  }

  // Lock probing is not supported on desktop.
  override fun testLock(): LockTestResult = LockTestResult.Unsupported

  /**
   * Null because no OS lock needs setting up.
   */
  override val setupInstructions: String? = null

  // No OS lock is taken here: locking and releasing are no-ops.
  override fun lockForBreak(duration: Duration) = Unit

  override fun release() = Unit
}
