package dev.zalroza.cyvinor.tray

/**
 * Runs the GTK main loop on a dedicated daemon thread, started at most once.
 */
internal object GtkMainLoop {
    @Volatile
    private var initialized = false

    private val lock = Any()

    /** Initializes GTK and starts the dedicated loop thread. False = unavailable. */
    fun ensureStarted(): Boolean {
        if (initialized) return true
        synchronized(lock) {
            // The check is repeated under the lock so that concurrent callers start only one loop
            // thread.
            if (initialized) return true
            val gtk = getGtk3Lib() ?: return false
            if (gtk.gtk_init_check(null, null) == 0) return false
            val loopThread = Thread(
                {
                    runCatching { gtk.gtk_main() }.onFailure { it.printStackTrace() }
                },
                "gtk-main",
            )
            loopThread.isDaemon = true
            loopThread.start()
            // This is set only after the thread starts. A failed init leaves it false, so later
            // calls try again.
            initialized = true
            return true
        }
    }
}
