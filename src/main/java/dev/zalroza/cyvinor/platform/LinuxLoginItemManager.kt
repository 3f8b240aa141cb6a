package dev.zalroza.cyvinor.platform

import java.io.File

// Linux login item via a systemd user unit.
//
// Legacy `~/.config/autostart/*.desktop` is also cleaned up here so the
// upgrade flow doesn't end up with two launchers.
//
// The ExecStart target is the running process's own binary as resolved by
// detectedAppExecutable(); when no installed binary is found, auto-start is
// reported as unavailable.
internal class LinuxLoginItemManager : LoginItemManager {

    /**
     * If XDG_CONFIG_HOME is unset, this falls back to ~/.config under user.home.
     */
    private val configHome: String = System.getenv("XDG_CONFIG_HOME")
        ?: (System.getProperty("user.home") + "/.config")
    private val unitDir = File(configHome, "systemd/user")
    private val unitFile = File(unitDir, "cyvinor.service")
    private val legacyAutostart = File(configHome, "autostart/cyvinor.desktop")
    /**
     * This is resolved once, so availability is fixed for this object's lifetime.
     */
    private val appExe: String? = detectedAppExecutable()

    override val availability: LoginItemAvailability = when {
        appExe == null -> LoginItemAvailability.Unavailable(
            "Auto-start takes effect once CyviNor is installed. Run " +
                "`./gradlew packageDistributionForCurrentOS` to produce a .deb, " +
                "install it, then re-launch from the installed binary. Your " +
                "preference is saved in the meantime.",
        )
        else -> LoginItemAvailability.Available
    }

    override fun setEnabled(enabled: Boolean): LoginItemResult {
        if (availability !is LoginItemAvailability.Available) {
            return LoginItemResult.NotApplicable
        }
        return runCatching {
            if (enabled) {
                unitDir.mkdirs()
                // Available implies appExe is non-null, so the !! cannot throw here.
                unitFile.writeText(buildUnit(appExe!!))
                legacyAutostart.delete()
                // The reload must come before enable so systemd reads the freshly written unit.
                // require(false) throws, and fold turns its message into Failed.
                if (!runCmd("systemctl", "--user", "daemon-reload")) {
                    require(false) { "systemctl --user daemon-reload failed" }
                }
                if (!runCmd("systemctl", "--user", "enable", "cyvinor.service")) {
                    require(false) { "systemctl --user enable cyvinor.service failed" }
                }
            } else {
                // The exit status is ignored: the unit may already be gone.
                runCmd("systemctl", "--user", "disable", "cyvinor.service")
                // The files are deleted whatever the disable outcome; a false return for an absent
                // file is ignored.
                unitFile.delete()
                legacyAutostart.delete()
            }
        }.fold(
            onSuccess = { LoginItemResult.Success },
            onFailure = { LoginItemResult.Failed(it.message ?: "Unknown error") },
        )
    }

    private fun buildUnit(exe: String): String {
        // Quoting keeps a path with spaces as one argument: /opt/My App/tm becomes "/opt/My
        // App/tm".
        val quoted = "\"" + exe.replace("\"", "\\\"") + "\""
        return """
            [Unit]
            Description=CyviNor
            After=graphical-session.target

            [Service]
            Type=simple
            Environment=CYVINOR_SYSTEMD=1
            ExecStart=$quoted --from-login
            Restart=always
            RestartSec=10

            [Install]
            WantedBy=default.target
        """.trimIndent() + "\n"
    }
}
