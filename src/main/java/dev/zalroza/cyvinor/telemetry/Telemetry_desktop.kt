/*
 * Each call returns a new DesktopTelemetry that posts to baseUrl.
 */
package dev.zalroza.cyvinor.telemetry

fun createTelemetry(baseUrl: String): Telemetry = DesktopTelemetry(baseUrl)
