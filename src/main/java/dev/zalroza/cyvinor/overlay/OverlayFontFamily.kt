package dev.zalroza.cyvinor.overlay

import androidx.compose.ui.text.font.FontFamily

/** The font family for an id from [TextFontFamilyId.ALL]; an unknown id gets the default. */
fun overlayFontFamily(id: String): FontFamily = when (id) {
    "serif" -> FontFamily.Serif
    "sans" -> FontFamily.SansSerif
    "monospace" -> FontFamily.Monospace
    "cursive" -> FontFamily.Cursive
    else -> FontFamily.Default
}
