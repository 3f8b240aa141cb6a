package dev.zalroza.cyvinor.telemetry

/** Product analytics. Nothing is sent until [setConsent] is called with accepted = true. */
interface Telemetry {
    fun track(name: String, properties: Map<String, Any> = emptyMap())
    fun setConsent(accepted: Boolean, anonymousId: String)
    fun setUserProperty(name: String, value: Any)
}
