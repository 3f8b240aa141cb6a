package dev.zalroza.cyvinor.ui

import kotlin.time.Duration

/** Formats a remaining time as MM:SS for the timer screen, the break overlay and the tray. */
fun Duration.formatMmSs(): String {
    // Negative durations show as 00:00; minutes are not wrapped at 60, so 3725 s shows "62:05".
    val total = inWholeSeconds.coerceAtLeast(0)
    val mm = total / 60
    val ss = total % 60
    return buildString {
        if (mm < 10) append('0')
        append(mm)
        append(':')
        if (ss < 10) append('0')
        append(ss)
    }
}
