package dev.zalroza.cyvinor.tray

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * The GTK 3 calls the tray makes; JNA binds each method to the native symbol of the same name.
 * gtk_init_check takes argc/argv pointers, passed as null.
 */
internal interface Gtk3Lib : Library {
    fun gtk_init_check(argc: Pointer?, argv: Pointer?): Int
    fun gtk_main()
    fun gtk_menu_new(): Pointer
    fun gtk_menu_item_new_with_label(label: String): Pointer
    fun gtk_separator_menu_item_new(): Pointer
    fun gtk_menu_shell_append(menuShell: Pointer, child: Pointer)
    fun gtk_widget_set_sensitive(widget: Pointer, sensitive: Int)
    fun gtk_widget_show(widget: Pointer)
    fun gtk_widget_show_all(widget: Pointer)
}
