package dev.zalroza.cyvinor.license

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import java.io.File

// JVM-Desktop persists auth in a plain JSON file under the OS app-config dir
// (restrictive permissions on POSIX).
fun createAuthStore(): AuthStore = DesktopAuthStore(defaultAuthFile())

/**
 * If user.home is unset, paths are built from ".", which is relative to the working directory.
 */
private fun defaultAuthFile(): File {
    val home = System.getProperty("user.home") ?: "."
    val dir = when (currentOs) {
        DesktopOs.Windows -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "CyviNor")
        DesktopOs.MacOs -> File("$home/Library/Application Support/CyviNor")
        else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "cyvinor")
    }
    // The mkdirs result is ignored, so a failed create only shows up as a swallowed write error in
    // save.
    dir.mkdirs()
    return File(dir, "auth.json")
}
