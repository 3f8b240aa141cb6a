/*
 * Builds the desktop overlay image manager over an "overlays" folder inside a per-OS config
 * directory, creating that folder if absent.
 */
package dev.zalroza.cyvinor.overlay

import dev.zalroza.cyvinor.platform.DesktopOs
import dev.zalroza.cyvinor.platform.currentOs
import java.io.File

internal val ALLOWED_EXTS = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

fun createOverlayImageManager(): OverlayImageManager = DesktopOverlayImageManager(overlayDir())

private fun overlayDir(): File {
  val home = System.getProperty("user.home") ?: "."
  val base = when (currentOs) {
    // On Windows, a missing APPDATA falls back to AppData/Roaming under the user's home.
    DesktopOs.Windows -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "CyviNor")
    DesktopOs.MacOs -> File("$home/Library/Application Support/CyviNor")
    else -> File(System.getenv("XDG_CONFIG_HOME") ?: "$home/.config", "cyvinor")
  }
  return File(base, "overlays").apply { mkdirs() }
}
