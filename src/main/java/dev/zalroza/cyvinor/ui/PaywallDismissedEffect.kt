package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.telemetry.Telemetry

import kotlin.time.TimeSource

/**
 * The check runs in dispose, so state values are read when the effect is disposed, not when it is
 * created.
 */
internal class PaywallDismissedEffect(
    private val licenseState: State<LicenseState>,
    private val viewOpenedAt: TimeSource.Monotonic.ValueTimeMark,
    private val telemetry: Telemetry,
    private val paywallViewedFired: MutableState<Boolean>,
    private val planClicked: MutableState<Boolean>,
) : DisposableEffectResult {
    // Reports a dismissal only when the paywall was shown and left without picking a plan or holding an active license.
    override fun dispose() {
        if (paywallViewedFired.value && !planClicked.value && licenseState.value !is LicenseState.Active) {
            // Measured from a monotonic mark, so wall-clock changes don't skew it; opened 2.5 s
            // earlier gives 2500.
            val duration = viewOpenedAt.elapsedNow().inWholeMilliseconds
            telemetry.track("paywall_dismissed", mapOf("duration_ms" to duration))
        }
    }
}
