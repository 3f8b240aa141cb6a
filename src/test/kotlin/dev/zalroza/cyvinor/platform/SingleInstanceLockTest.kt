/*
 * Launches the program's main class as a second JVM while this test process holds the lock file in
 * a temporary home. It expects that process to exit with status 0 within a minute. The child gets
 * the same java command and classpath, headless AWT, and the temporary home as both user.home and
 * XDG_CONFIG_HOME.
 */
package dev.zalroza.cyvinor.platform

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SingleInstanceLockTest {
    @Test
    fun secondStartExitsAtOnce() {
        val home = createTempDirectory("home").toFile()
        // The running instance's lock, held by this process.
        val held = RandomAccessFile(File(home, ".cyvinor.lock"), "rw").channel.lock()
        val java = ProcessHandle.current().info().command().get()
        val second = ProcessBuilder(
            java, "-Duser.home=$home", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "dev.zalroza.cyvinor.MainKt",
        ).redirectErrorStream(true)
        second.environment()["XDG_CONFIG_HOME"] = home.path
        second.environment()["CYVINOR_SYSTEMD"] = "1"
        val process = second.start()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        // The child's combined stdout and stderr become the failure message.
        assertEquals(0, process.exitValue(), process.inputStream.readAllBytes().decodeToString())
        held.release()
    }
}
