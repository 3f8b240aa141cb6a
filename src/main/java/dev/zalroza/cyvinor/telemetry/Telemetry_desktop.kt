package dev.zalroza.cyvinor.telemetry

fun createTelemetry(): Telemetry = NoOpTelemetry
