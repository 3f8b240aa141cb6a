/*
 * Builds a DesktopSettingsStore backed by settings.json in a per-OS config directory and creates
 * that directory on each call.
 */
package dev.zalroza.cyvinor.platform

import java.io.File

fun createSettingsStore(): SettingsStore = DesktopSettingsStore(defaultFile())

private fun defaultFile(): File {
    val home = System.getProperty("user.home") ?: "."
    val dir = when (currentOs) {
        // The environment variable wins; otherwise the path falls back under user.home.
        DesktopOs.Windows -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "CyviNor")
        DesktopOs.MacOs -> File("$home/Library/Application Support/CyviNor")
        else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "cyvinor")
    }
    dir.mkdirs()
    return File(dir, "settings.json")
}
