package dev.zalroza.cyvinor.overlay

/** The catalog of per-widget font families, by stable id. */
object TextFontFamilyId {
  /**
   * Entries are stable ids; renaming one breaks references to the old id.
   */
  val ALL = listOf("default", "serif", "sans", "monospace", "cursive")
}
