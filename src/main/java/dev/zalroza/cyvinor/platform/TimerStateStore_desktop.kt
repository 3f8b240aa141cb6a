/*
 * Creates the desktop timer store over a timer-state.json file in the per-user config directory
 * for the current OS, and estimates system boot time in epoch seconds, using 0 when it cannot be
 * found.
 */
package dev.zalroza.cyvinor.platform

import java.io.File

fun createTimerStateStore(): TimerStateStore = DesktopTimerStateStore(defaultStateFile())

private fun defaultStateFile(): File {
    val home = System.getProperty("user.home") ?: "."
    val dir = when (currentOs) {
        DesktopOs.Windows -> File(
            System.getenv("APPDATA") ?: "$home/AppData/Roaming",
            "CyviNor",
        )
        DesktopOs.MacOs -> File("$home/Library/Application Support/CyviNor")
        else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "cyvinor")
    }
    // Creates the directory chain before returning the path, so the store's file has an existing
    // parent.
    dir.mkdirs()
    return File(dir, "timer-state.json")
}

internal fun currentBootTimeEpochSeconds(): Long {
    // Any exception from the process or native lookup becomes 0, the same value used for an
    // unknown OS.
    return runCatching {
        when (currentOs) {
            DesktopOs.Linux,
            DesktopOs.MacOs -> unixBootTimeEpochSeconds()
            DesktopOs.Windows -> windowsBootTimeEpochSeconds()
            DesktopOs.Other -> 0L
        }
    }.getOrDefault(0L)
}

private fun unixBootTimeEpochSeconds(): Long {
    // Treats the start time of PID 1 as boot time, or 0 if that process or its start instant is
    // unavailable.
    val init = ProcessHandle.of(1L).orElse(null) ?: return 0L
    val start = init.info().startInstant().orElse(null) ?: return 0L
    return start.epochSecond
}

private fun windowsBootTimeEpochSeconds(): Long {
    val uptimeMs = WinKernel32.INSTANCE.GetTickCount64()
    // Now minus uptime, truncated to seconds: 1,000,000,000 ms minus 400,000,000 ms gives 600,000.
    return (System.currentTimeMillis() - uptimeMs) / 1000
}
