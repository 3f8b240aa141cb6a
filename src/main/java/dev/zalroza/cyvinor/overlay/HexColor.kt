package dev.zalroza.cyvinor.overlay

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Parse a `#RRGGBB` hex string into an opaque [Color]. Returns null for any input that isn't
 *  exactly 6 hex digits after trimming and removing an optional leading `#`. */
fun parseHexColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    val cleaned = hex.trim().removePrefix("#")
    if (cleaned.length != 6) return null
    // toLong(16) alone would accept a sign, e.g. "-12345".
    if (!cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
    // Forces full alpha: "ff8000" becomes 0xFFFF8000.
    return Color(0xFF000000L or cleaned.toLong(16))
}

/** True when [hex] is a parseable `#RRGGBB` string. */
fun isValidHexColor(hex: String): Boolean = parseHexColor(hex) != null

/** Format a [Color] as `#RRGGBB` (uppercase). Drops the alpha channel. */
fun Color.toHexString(): String {
    // Packed 0xAARRGGBB; 0xFFFF8000 gives r=255, g=128, b=0.
    val argb = toArgb()
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    return "#%02X%02X%02X".format(r, g, b)
}
