/*
 * Registers or unregisters a per-user launchd agent that starts the packaged app at login.
 * Availability is decided once, at construction, from detectedAppExecutable(). When no executable
 * is found, setEnabled returns NotApplicable and leaves the disk untouched. Enabling writes a
 * plist that passes the executable plus --from-login, sets RunAtLoad and KeepAlive, and adds a
 * CYVINOR_LAUNCHD environment marker. Disabling deletes that file. Any exception thrown while
 * doing either becomes a Failed result carrying its message.
 */
package dev.zalroza.cyvinor.platform

import java.io.File

/**
 * Writes `~/Library/LaunchAgents/<id>.plist` and lets launchd run the
 * bundled launcher at user login.
 */
internal class MacOsLoginItemManager : LoginItemManager {
    /**
     * The label serves as both the plist file name and its Label key, so changing it renames the
     * launchd job.
     */
    private val label = "dev.zalroza.cyvinor"
    private val plistPath = File(
        System.getProperty("user.home"),
        "Library/LaunchAgents/$label.plist",
    )

    /** Path of the executable to register, or null when the app isn't packaged. */
    private val appExe: String? = detectedAppExecutable()

    override val availability: LoginItemAvailability =
        if (appExe == null) {
            LoginItemAvailability.Unavailable(
                "Auto-start takes effect once CyviNor is packaged and installed. " +
                    "Run `./gradlew packageDistributionForCurrentOS` and drag the resulting " +
                    ".app into /Applications. Your preference is saved in the meantime."
            )
        } else {
            LoginItemAvailability.Available
        }

    override fun setEnabled(enabled: Boolean): LoginItemResult {
        // Available is chosen only when appExe is non-null, so this guard is what keeps the
        // appExe!! below from throwing.
        if (availability !is LoginItemAvailability.Available) return LoginItemResult.NotApplicable
        return runCatching {
            if (enabled) {
                // The mkdirs result is ignored, so a directory that cannot be created surfaces as
                // an exception from writeText instead.
                plistPath.parentFile.mkdirs()
                plistPath.writeText(buildPlist(appExe!!))
            } else {
                // If the plist is already absent, delete returns false, yet the call still reports
                // Success.
                plistPath.delete()
            }
            LoginItemResult.Success
        }.getOrElse { LoginItemResult.Failed(it.message ?: "Unknown error") }
    }

    private fun buildPlist(exe: String): String = """
        <?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        <plist version="1.0">
        <dict>
            <key>Label</key>
            <string>$label</string>
            <key>ProgramArguments</key>
            <array>
                <string>$exe</string>
                <string>--from-login</string>
            </array>
            <key>RunAtLoad</key>
            <true/>
            <!-- KeepAlive makes launchd respawn the app after Activity Monitor / kill.
                 Throttle defaults to 10s so a crash loop won't burn CPU. To genuinely
                 quit, the user must first disable "Start on login" so this plist is
                 removed, *then* force-quit. -->
            <key>KeepAlive</key>
            <true/>
            <!-- Marker that the running process is the launchd-managed instance.
                 main() checks for this on startup; if absent (e.g. launched via
                 Spotlight), it kicks the job back into launchd so KeepAlive applies. -->
            <key>EnvironmentVariables</key>
            <dict>
                <key>CYVINOR_LAUNCHD</key>
                <string>1</string>
            </dict>
        </dict>
        </plist>
    """.trimIndent()
}
