package dev.zalroza.cyvinor.settings

import kotlinx.serialization.Serializable

/** The user's answer to the telemetry consent dialog; Pending until they choose. */
@Serializable
enum class TelemetryConsent { Pending, Accepted, Declined }
