/*
 * Backs the tray popup with an AWT PopupMenu that is attached to a frame, refilled from menu items
 * and shown at a position.
 */
package dev.zalroza.cyvinor.tray

import java.awt.Component
import java.awt.Frame
import java.awt.MenuItem
import java.awt.PopupMenu

internal class AwtTrayPopup : TrayPopup {
    private val menu = PopupMenu()

    override fun attachTo(frame: Frame) {
        frame.add(menu)
    }

    override fun rebuild(items: List<TrayMenuItem>) {
        menu.removeAll()
        for (entry in items) {
            // A label of exactly "-" becomes a separator, so that entry's onClick and enabled flag
            // are ignored.
            if (entry.label == "-") {
                menu.addSeparator()
                continue
            }
            val item = MenuItem(entry.label)
            item.isEnabled = entry.enabled
            item.addActionListener { entry.onClick() }
            menu.add(item)
        }
    }

    override fun show(invoker: Component, x: Int, y: Int) {
        menu.show(invoker, x, y)
    }
}
