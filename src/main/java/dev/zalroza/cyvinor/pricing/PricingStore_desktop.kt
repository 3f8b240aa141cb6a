/*
 * Builds the desktop pricing store. It chooses a per-OS config directory, creates that directory
 * if it is missing, and points the store at pricing.json inside it.
 */
package dev.zalroza.cyvinor.pricing

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import java.io.File

/** Keeps `pricing.json` in the same config directory as the other stored files. */
fun createPricingStore(): PricingStore {
    // Without user.home, the fallback paths are relative to the working directory.
    val home = System.getProperty("user.home") ?: "."
    val base = when (currentOs) {
        DesktopOs.Windows -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "CyviNor")
        DesktopOs.MacOs -> File("$home/Library/Application Support/CyviNor")
        else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "cyvinor")
    }.also { it.mkdirs() }
    return DesktopPricingStore(File(base, "pricing.json"))
}
