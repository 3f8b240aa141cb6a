package dev.zalroza.cyvinor.platform

/** The desktop OS families Tomato Master targets. */
enum class DesktopOs {
  Windows,
  MacOs,
  Linux,
  /**
   * Catch-all for unrecognised systems; it gets the inline overlay and XDG-style paths.
   */
  Other,
}
