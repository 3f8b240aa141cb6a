package dev.zalroza.cyvinor.pricing

import java.util.Locale

/** The desktop JVM reports its real locale via the default `Locale`. */
internal fun systemLocaleLanguageTag(): String =
  Locale.getDefault(Locale.Category.FORMAT).toLanguageTag().ifBlank { "und" }.let {
    // A FORMAT locale of "und" falls back to the default locale's tag.
    if (it == "und") Locale.getDefault().toLanguageTag() else it
  }
