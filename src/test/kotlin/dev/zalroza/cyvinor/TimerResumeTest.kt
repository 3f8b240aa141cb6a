/*
 * Checks that a running timer survives a restart through timer-state.json. Before each test the
 * config directory is wiped, and a fresh app starts the timer, which writes the snapshot. Each
 * test then edits that snapshot and builds a new PomodoroApp, as a restarted program would.
 */
package dev.zalroza.cyvinor

import dev.zalroza.cyvinor.platform.createTimerStateStore
import dev.zalroza.cyvinor.timer.Phase
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** A running timer across a restart of the program: timer-state.json in a fresh config dir. */
class TimerResumeTest {
    private val file = File(System.getenv("XDG_CONFIG_HOME"), "cyvinor/timer-state.json")
    private val scope = TestScope()

    @BeforeTest
    fun freshConfig() {
        file.parentFile.deleteRecursively()
        PomodoroApp(scope).timer.start()
        scope.runCurrent()
    }

    @Test
    fun runningTimerGoesOnFromItsSavedEndTime() {
        // The program is gone for ten of the focus session's 25 minutes.
        val store = createTimerStateStore()
        val saved = store.load()!!
        // Moving the saved end time ten minutes earlier leaves about 15 of the 25 minutes. The
        // ten-second window below allows for time spent running the test.
        store.save(saved.copy(endTimeEpochMs = saved.endTimeEpochMs - 10.minutes.inWholeMilliseconds))
        val state = PomodoroApp(scope).timer.state.value
        assertEquals(Phase.Work, state.phase)
        assertTrue(state.running)
        assertTrue(state.remaining in 14.minutes + 50.seconds..15.minutes, "${state.remaining}")
    }

    @Test
    fun snapshotFromAnotherBootIsIgnored() {
        val saved = Json.parseToJsonElement(file.readText()).jsonObject
        val boot = saved.getValue("bootTimeEpochSeconds").jsonPrimitive.long
        // A boot time one hour earlier marks the snapshot as coming from another boot, so load
        // gives null and the new timer is stopped.
        file.writeText(Json.encodeToString(saved + ("bootTimeEpochSeconds" to JsonPrimitive(boot - 3600))))
        assertNull(createTimerStateStore().load())
        assertFalse(PomodoroApp(scope).timer.state.value.running)
    }
}
