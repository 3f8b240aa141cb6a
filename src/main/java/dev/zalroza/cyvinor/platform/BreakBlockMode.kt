package dev.zalroza.cyvinor.platform

/** The strategy a target uses to present a break. */
enum class BreakBlockMode {
  /** OS session lock. */
  OsLock,

  /** Topmost system overlay window. */
  SystemOverlay,

  /** An overlay inside the app process. */
  InlineOverlay,
}
