/*
 * Implements Telemetry with empty bodies; AuthManager uses it when given no telemetry.
 */
package dev.zalroza.cyvinor.telemetry

/** Drops every event and property. */
object NoOpTelemetry : Telemetry {
    override fun track(name: String, properties: Map<String, Any>) {}
    override fun setConsent(accepted: Boolean, anonymousId: String) {}
    override fun setUserProperty(name: String, value: Any) {}
}
