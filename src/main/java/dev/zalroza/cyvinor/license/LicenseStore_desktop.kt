package dev.zalroza.cyvinor.license

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import java.io.File

fun createLicenseStore(): LicenseStore = DesktopLicenseStore(defaultLicenseFile())

/**
 * Localiza o diretório de configuração segundo as convenções XDG / Apple /
 * Microsoft, conforme o SO, criando-o se necessário. Mantém tudo num único
 * arquivo `license.json`.
 */
private fun defaultLicenseFile(): File {
    // Without user.home, paths resolve relative to the working directory.
    val userHome = System.getProperty("user.home") ?: "."
    // Any OS other than Windows and macOS uses the XDG location, defaulting to ~/.config.
    val baseDir = when (currentOs) {
        DesktopOs.Windows -> File(System.getenv("APPDATA") ?: "$userHome/AppData/Roaming", "CyviNor")
        DesktopOs.MacOs -> File("$userHome/Library/Application Support/CyviNor")
        else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$userHome/.config", "cyvinor")
    }.also { it.mkdirs() }
    return File(baseDir, "license.json")
}
