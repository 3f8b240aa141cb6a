/*
 * Chooses the premium window's body from the licence manager's state flow and the shared sheet
 * mode. An active licence shows ActiveLicenseView when the plan is Lifetime or the mode is
 * Celebrate. That view's callback switches the mode to Manage, which brings in
 * ManageSubscriptionView for non-Lifetime plans on the next composition. Any other state shows an
 * expiry message when there is one, followed by the paywall and the licence key form.
 */
package dev.zalroza.cyvinor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.license.Plan
import dev.zalroza.cyvinor.ui.ActiveLicenseView
import dev.zalroza.cyvinor.ui.LicenseKeySection
import dev.zalroza.cyvinor.ui.ManageSubscriptionView
import dev.zalroza.cyvinor.ui.Paywall
import dev.zalroza.cyvinor.ui.PremiumMode
import dev.zalroza.cyvinor.ui.theme.AppTheme

/**
 * The premium window: without an active licence the paywall and the licence key form; with one,
 * the thank-you view (Celebrate, and always for Lifetime) or subscription management (Manage).
 */
@Composable
fun PremiumWindowContent(pomodoro: PomodoroApp, licenseSheetMode: MutableState<PremiumMode>) {
    // collectAsState recomposes this content on each new licence state.
    val licenseState = pomodoro.licenseManager.state.collectAsState()
    AppTheme(darkTheme = false) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                when (val state = licenseState.value) {
                    is LicenseState.Active ->
                        if (state.info.plan == Plan.Lifetime || licenseSheetMode.value == PremiumMode.Celebrate) {
                            // The trailing lambda sets the mode to Manage. For a Lifetime plan the
                            // first condition still holds, so this view stays.
                            ActiveLicenseView(state.info, pomodoro.licenseManager) {
                                licenseSheetMode.value = PremiumMode.Manage
                            }
                        } else {
                            // Reached only by a non-Lifetime plan while the mode is Manage.
                            ManageSubscriptionView(state.info, pomodoro.licenseManager)
                        }
                    // Free, Activating and Expired; the same branch throughout, so the form keeps its input.
                    else -> {
                        // Only Expired adds a message. Its reason picks one of three fixed texts,
                        // and this when must cover every ExpiryReason.
                        if (state is LicenseState.Expired) {
                            Text(
                                when (state.reason) {
                                    LicenseState.ExpiryReason.TokenExpired -> "Your licence has expired."
                                    LicenseState.ExpiryReason.Cancelled -> "Your licence has been cancelled."
                                    LicenseState.ExpiryReason.NotFound -> "Your licence was not found on the licence server."
                                },
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Paywall gets the State object rather than its value, so it reads the
                        // licence state itself.
                        Paywall(pomodoro.pricingRepository, pomodoro.telemetry, licenseState)
                        HorizontalDivider()
                        LicenseKeySection(pomodoro.licenseManager, pomodoro.authManager)
                    }
                }
            }
        }
    }
}
