/*
 * Shows the pricing catalog from a PricingRepository as one card per plan, with currency chips and
 * a Choose button that starts checkout. Plans, load state and currency come from the repository's
 * flows, so the screen redraws as they emit; the chips and the retry button only ask the
 * repository through setCurrency and planRefresh. Three remembered flags link the parts:
 * loadingPlan disables all Choose buttons while one checkout opens, and planClicked and
 * paywallViewedFired, with the time the view opened, go to PaywallDismissedEffect, whose dispose
 * handler runs when the paywall leaves the composition.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.action_retry
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.pricing.Period
import dev.zalroza.cyvinor.pricing.PlanId
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.pricing.PricingState
import dev.zalroza.cyvinor.pricing.annualSavingsPercent
import dev.zalroza.cyvinor.pricing.formattedPrice
import dev.zalroza.cyvinor.pricing.monthlyEquivalent
import dev.zalroza.cyvinor.telemetry.Telemetry
import kotlin.time.TimeSource
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The plans in the chosen currency, each with Choose, which opens its checkout in the browser.
 * Tracks paywall_viewed when shown and paywall_dismissed when left without choosing a plan.
 */
@Composable
internal fun Paywall(
    pricingRepository: PricingRepository,
    telemetry: Telemetry,
    licenseState: State<LicenseState>,
) {
    val pricing by pricingRepository.state.collectAsState()
    val currency by pricingRepository.currency.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Id of the plan whose checkout is opening, or null; while it is set every Choose button is
    // disabled and the matching one reads "Opening checkout…".
    val loadingPlan = remember { mutableStateOf<PlanId?>(null) }
    val planClicked = remember { mutableStateOf(false) }
    // Becomes true only after track returns, so it stays false if the paywall leaves before
    // paywall_viewed was sent.
    val paywallViewedFired = remember { mutableStateOf(false) }
    // remember keeps the first mark, so this is the time the paywall entered the composition; a
    // monotonic mark isn't moved by clock changes.
    val viewOpenedAt = remember { TimeSource.Monotonic.markNow() }
    // Keyed on Unit, so it runs once when the paywall enters the composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        telemetry.track("paywall_viewed")
        paywallViewedFired.value = true
    }
    // The block must return a DisposableEffectResult, so PaywallDismissedEffect supplies the
    // onDispose that runs when the paywall is removed.
    DisposableEffect(Unit) {
        PaywallDismissedEffect(licenseState, viewOpenedAt, telemetry, paywallViewedFired, planClicked)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Go Premium", style = MaterialTheme.typography.headlineSmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Currency")
            // The currencies the catalog is priced in.
            listOf("usd", "brl").forEach { code ->
                FilterChip(
                    selected = currency == code,
                    onClick = { scope.launch { setCurrency(pricingRepository, code) } },
                    label = { Text(code.uppercase()) },
                )
            }
        }
        // Binding to a val lets the Loaded branch read its plans by smart cast, which the
        // delegated pricing property doesn't allow.
        when (val state = pricing) {
            PricingState.Loading -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Loading plans…")
            }
            PricingState.Error -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Couldn't load the plans.", color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { scope.launch { planRefresh(pricingRepository) } }) {
                    Text(stringResource(Res.string.action_retry))
                }
            }
            is PricingState.Loaded -> {
                // Worked out once from the whole list, as it compares plans with each other; when
                // it is null no "Save" line appears.
                val savings = annualSavingsPercent(state.plans)
                state.plans.forEach { plan ->
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth(),
                        border = if (plan.highlight) {
                            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            CardDefaults.outlinedCardBorder()
                        },
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The plan ids' names are their display names.
                                Text(plan.id.name, style = MaterialTheme.typography.titleMedium)
                                if (plan.highlight) {
                                    Text(
                                        "Most popular",
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                }
                            }
                            // The price and its unit are placed by the custom
                            // PriceWithUnitMeasurePolicy, which receives the price text first and
                            // the unit text second.
                            Layout(
                                content = {
                                    Text(plan.formattedPrice(), style = MaterialTheme.typography.headlineMedium)
                                    Text(
                                        when (plan.period) {
                                            Period.Month -> "/ month"
                                            Period.Year -> "/ year"
                                            Period.OneTime -> "once"
                                        },
                                    )
                                },
                                measurePolicy = PriceWithUnitMeasurePolicy,
                            )
                            // Only the Annual plan gets the per-month price and the saving line.
                            if (plan.id == PlanId.Annual) {
                                Text("${plan.monthlyEquivalent()} / month")
                                savings?.let { Text("Save $it%", color = MaterialTheme.colorScheme.secondary) }
                            }
                            // A trial of 0 days shows nothing; 7 shows "7-day free trial".
                            if (plan.trialDays > 0) Text("${plan.trialDays}-day free trial")
                            Button(
                                onClick = {
                                    scope.launch {
                                        planCheckout(plan, telemetry, pricingRepository, uriHandler, loadingPlan, planClicked)
                                    }
                                },
                                enabled = loadingPlan.value == null,
                            ) {
                                // Only the card whose checkout is opening changes its label; the
                                // others still read "Choose" but are disabled.
                                Text(if (loadingPlan.value == plan.id) "Opening checkout…" else "Choose")
                            }
                        }
                    }
                }
            }
        }
    }
}
