package dev.zalroza.cyvinor.platform

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock

/**
 * Per-user lock so only one app instance runs at a time. Holds an OS file lock
 * for the lifetime of the process; the kernel releases it automatically when
 * the JVM exits.
 *
 * Stale lock files (left behind by a crash) don't block startup — the open
 * file lock is what matters, not the file's existence.
 */
object SingleInstanceLock {
    /**
     * Keeping these references keeps the channel open; closing it would release the lock.
     */
    private var raf: RandomAccessFile? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * @return `true` if this process is now the only running instance.
     * `false` if another instance already holds the lock — caller should exit.
     */
    fun acquire(): Boolean {
        // Without a home directory no lock is taken and startup is allowed.
        val home = System.getProperty("user.home") ?: return true
        val file = File(home, ".cyvinor.lock")
        return runCatching {
            val r = RandomAccessFile(file, "rw")
            val c: FileChannel = r.channel
            // Null when another process holds the lock; a second acquire in this JVM throws
            // instead and ends up returning true below.
            val l: FileLock? = c.tryLock()
            if (l == null) {
                // Another process holds the lock — close ours immediately.
                runCatching { r.close() }
                false
            } else {
                raf = r
                channel = c
                lock = l
                true
            }
        }.getOrElse {
            // Couldn't access the lock file at all — be permissive and let the
            // app start.
            it.printStackTrace()
            // Fails open: an unreadable lock file never blocks startup.
            true
        }
    }
}
