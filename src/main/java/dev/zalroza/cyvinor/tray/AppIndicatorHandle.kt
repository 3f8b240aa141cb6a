/*
 * Mutable holder for a native indicator pointer, its menu callbacks and a pending menu.
 */
package dev.zalroza.cyvinor.tray

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal class AppIndicatorHandle {
    @Volatile var indicator: Pointer? = null
    val menuCallbacks: MutableList<Callback> = mutableListOf()
    @Volatile var pendingMenu: List<TrayMenuItem>? = null
}
