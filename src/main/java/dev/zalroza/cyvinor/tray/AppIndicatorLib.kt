/*
 * JNA binding to native app_indicator functions: one creates an indicator, and the rest configure
 * it.
 */
package dev.zalroza.cyvinor.tray

import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface AppIndicatorLib : Library {
    /**
     * The returned pointer is the handle that every setter takes first; category is passed as a
     * raw native integer.
     */
    fun app_indicator_new(id: String, iconName: String, category: Int): Pointer
    fun app_indicator_set_status(indicator: Pointer, status: Int)
    fun app_indicator_set_icon_full(indicator: Pointer, name: String, desc: String)
    fun app_indicator_set_icon_theme_path(indicator: Pointer, path: String)
    fun app_indicator_set_label(indicator: Pointer, label: String, guide: String)
    fun app_indicator_set_menu(indicator: Pointer, menu: Pointer)
    fun app_indicator_set_title(indicator: Pointer, title: String)
}
