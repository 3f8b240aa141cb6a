/*
 * Checks that telemetry events leave the app only after the user allows them. A local JDK HTTP
 * server stands in for the backend and queues each JSON body posted to /telemetry/events. The test
 * drives PomodoroApp through pending, allowed, declined and allowed again, and expects only
 * app_started and after_allow to arrive.
 */
package dev.zalroza.cyvinor

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Telemetry as PomodoroApp joins it: events reach the backend only while the user allows them. */
class TelemetryConsentTest {
    private val events = LinkedBlockingQueue<JsonObject>()
    /**
     * Port 0 picks a free loopback port; the server starts when the test object is built and stops
     * after each test.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            if (ex.requestURI.path == "/telemetry/events") events += Json.parseToJsonElement(body).jsonObject
            // A length of -1 sends headers with no response body.
            ex.sendResponseHeaders(if (ex.requestURI.path == "/telemetry/events") 200 else 404, -1)
            ex.close()
        }
        start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun `events are sent only after Allow, and nothing while pending or declined`() = runTest {
        // A first start: no stored consent.
        File(System.getenv("XDG_CONFIG_HOME"), "cyvinor/settings.json").delete()
        val app = PomodoroApp(backgroundScope, "http://127.0.0.1:${server.address.port}")
        runCurrent()
        app.telemetry.track("while_pending")

        app.setTelemetryConsent(true)
        runCurrent()
        // poll waits up to ten seconds for the request to reach the server, and the !! fails the
        // test if none arrives.
        val started = events.poll(10, SECONDS)!!
        assertEquals("app_started", started.text("event"))
        assertEquals(app.timer.settings.value.telemetryAnonymousId, started.text("anonymousId"))
        assertEquals("1.0.12", started.getValue("userProperties").jsonObject.text("app_version"))

        app.setTelemetryConsent(false)
        runCurrent()
        app.telemetry.track("while_declined")

        app.setTelemetryConsent(true)
        runCurrent()
        app.telemetry.track("after_allow")
        assertEquals("after_allow", events.poll(10, SECONDS)!!.text("event"))
        // An empty queue shows that the pending and declined events were never sent.
        assertTrue(events.isEmpty())
    }
}
