/*
 * Describes one tray menu entry; entries are enabled by default.
 */
package dev.zalroza.cyvinor.tray

data class TrayMenuItem(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
