package dev.zalroza.cyvinor.tray

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface GObjectLib : Library {
    fun g_signal_connect_data(
        instance: Pointer,
        signal: String,
        callback: Callback,
        data: Pointer?,
        destroy: Pointer?,
        flags: Int,
    ): Long

    /**
     * Queues the callback to run on the GLib main loop thread and returns a source id.
     */
    fun g_idle_add(
        callback: Callback,
        data: Pointer?,
    ): Int

    /** Drops one reference to a GObject, freeing it with the last one. */
    fun g_object_unref(obj: Pointer)
}
