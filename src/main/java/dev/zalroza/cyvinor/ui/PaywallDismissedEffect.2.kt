package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.telemetry.Telemetry

import kotlin.time.TimeSource

/**
 * Disposal result for a Compose effect. The State objects are read only when dispose() runs, so
 * their values at that moment decide whether the event fires.
 */
class PaywallDismissedEffect(
    private val licenseStateRef: State<LicenseState>,
    private val viewOpenedAt: TimeSource.Monotonic.ValueTimeMark,
    private val telemetry: Telemetry,
    private val paywallViewedFiredDelegate: MutableState<Boolean>,
    private val planClickedDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Fire only if the paywall was viewed, no plan was clicked and the license
        // isn't active when the view goes away.
        if (paywallViewedFiredDelegate.value &&
            !planClickedDelegate.value &&
            licenseStateRef.value !is LicenseState.Active
        ) {
            // Measured on the monotonic clock, so wall-clock changes don't skew it; 4.25 s open
            // gives 4250.
            val durationMs = viewOpenedAt.elapsedNow().inWholeMilliseconds
            telemetry.track("paywall_dismissed", mapOf("duration_ms" to durationMs))
        }
    }
}
