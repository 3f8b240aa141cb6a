package dev.zalroza.cyvinor.telemetry

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Posts each tracked event, once consent is given, as JSON to `<baseUrl>/telemetry/events`:
 * `{"event", "anonymousId", "properties", "userProperties"}`. Events tracked without consent are
 * dropped, not queued.
 */
class DesktopTelemetry(
    private val baseUrl: String,
    private val http: HttpClient = HttpClient.newHttpClient(),
) : Telemetry {
    // The anonymous id while consent is accepted; null means nothing is sent.
    @Volatile private var anonymousId: String? = null
    private val userProperties = ConcurrentHashMap<String, Any>()

    override fun setConsent(accepted: Boolean, anonymousId: String) {
        this.anonymousId = anonymousId.takeIf { accepted }
    }

    override fun setUserProperty(name: String, value: Any) {
        userProperties[name] = value
    }

    override fun track(name: String, properties: Map<String, Any>) {
        val id = anonymousId ?: return
        val body = buildJsonObject {
            put("event", name)
            put("anonymousId", id)
            put("properties", buildJsonObject { properties.forEach { (k, v) -> put(k, jsonValue(v)) } })
            put("userProperties", buildJsonObject { userProperties.forEach { (k, v) -> put(k, jsonValue(v)) } })
        }
        val request = runCatching {
            HttpRequest.newBuilder(URI("$baseUrl/telemetry/events"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
        }.getOrNull() ?: return
        // Sent on the client's own threads; the answer and any failure are ignored.
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
    }

    // Booleans and numbers stay JSON booleans and numbers; anything else is sent as its text.
    private fun jsonValue(value: Any): JsonPrimitive = when (value) {
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
}
