/*
 * Popup menu contract: attach to a frame, rebuild from items, then show.
 */
package dev.zalroza.cyvinor.tray

import java.awt.Component
import java.awt.Frame

internal interface TrayPopup {
    fun attachTo(frame: Frame)
    fun rebuild(items: List<TrayMenuItem>)
    fun show(invoker: Component, x: Int, y: Int)
}
