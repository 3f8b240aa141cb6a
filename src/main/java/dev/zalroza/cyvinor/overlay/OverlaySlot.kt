package dev.zalroza.cyvinor.overlay

/** The two kinds of overlay image slot (the launcher widget vs the break overlay). */
enum class OverlaySlot(val storageName: String) {
  /**
   * storageName, not the enum name, identifies the slot, so keep it stable.
   */
  Launcher("launcher"),
  Break("break"),
}
