package dev.zalroza.cyvinor.platform

import java.util.concurrent.TimeUnit

internal fun createLoginItemManager(): LoginItemManager = when (currentOs) {
    DesktopOs.MacOs -> MacOsLoginItemManager()
    DesktopOs.Linux -> LinuxLoginItemManager()
    DesktopOs.Windows -> WindowsLoginItemManager()
    DesktopOs.Other -> UnsupportedLoginItemManager(
        reason = "Auto-start isn't supported on this platform.",
    )
}

// Resolves, from `ProcessHandle.current()`, what the OS should re-launch on
// login: a binary inside an .app bundle, a non-JDK .exe, or an installed
// binary. Returns null when the app doesn't look installed.
internal fun detectedAppExecutable(): String? {
    // Some platforms report no command; that makes the app count as not installed.
    val cmd = ProcessHandle.current().info().command().orElse(null) ?: return null
    // The first match wins, so order matters. The final name check catches installed binaries
    // outside /opt and /usr/bin.
    return when {
        cmd.contains(".app/Contents/MacOS/") -> cmd
        // A bare JDK `java.exe` is not registered as an autostart target.
        cmd.endsWith(".exe", ignoreCase = true) && !cmd.contains("jdk", ignoreCase = true) -> cmd
        // Installed binary under a system location; a bare JDK `java` there is not one.
        (cmd.contains("/opt/") || cmd.contains("/usr/bin/")) && !cmd.endsWith("/java") -> cmd
        cmd.contains("cyvinor", ignoreCase = true) -> cmd
        else -> null
    }
}

fun getMacOsLaunchAgentPlistPath(): String =
    System.getProperty("user.home") + "/Library/LaunchAgents/dev.zalroza.cyvinor.plist"

// Runs a command, giving it up to 3 seconds; true only on exit status 0.
internal fun runCmd(vararg cmd: String): Boolean {
    val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    // On timeout the process is destroyed and the command counts as failed.
    if (!process.waitFor(3, TimeUnit.SECONDS)) {
        process.destroy()
        return false
    }
    return process.exitValue() == 0
}
