/*
 * Pairs an icon theme directory with the icon's base name.
 */
package dev.zalroza.cyvinor.tray

import java.io.File

internal data class TrayIconAssets(
    val themeDir: File,
    val baseName: String,
)
