/*
 * Shows the plan, period end, trial end and cancel flag of an active licence, with buttons that
 * change plan, cancel or reactivate, and refresh through the given LicenseManager. Each action
 * button goes through the shared manage launcher: it runs the suspend call in this view's
 * coroutine scope, raises the busy flag that disables every button, then writes a message into
 * outcome. Refresh hands the busy flag to refreshBusyLicense instead. The dates and flags shown
 * come only from the info parameter, so they change only when the caller passes new info.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.license.LicenseInfo
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.ManageResult
import dev.zalroza.cyvinor.license.Plan
import kotlinx.coroutines.launch

/**
 * The subscription of an active licence: current plan, period end, trial end and
 * cancel-at-period-end, with change plan, cancel or reactivate, and refresh; each outcome is shown.
 */
@Composable
internal fun ManageSubscriptionView(info: LicenseInfo, licenseManager: LicenseManager) {
    // Coroutines launched here are cancelled when the view leaves the composition, since the scope
    // belongs to it.
    val scope = rememberCoroutineScope()
    // Kept as a State object, not a delegated var, so the same flag can be handed to
    // refreshBusyLicense and read by every button.
    val busy = remember { mutableStateOf(false) }
    var outcome by remember { mutableStateOf<String?>(null) }
    // Runs one manage action and shows [done] or why it was refused.
    val manage = { done: String, action: suspend () -> ManageResult ->
        scope.launch {
            busy.value = true
            // Cleared when a new action starts, so an old message doesn't stay up while the next
            // call runs.
            outcome = null
            val result = action()
            busy.value = false
            // Any Failure becomes text through friendlyError; every other result shows the done
            // message, e.g. "Plan changed to" plus the target's display name.
            outcome = if (result is ManageResult.Failure) friendlyError(result.reason) else done
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Manage subscription", style = MaterialTheme.typography.headlineSmall)
        Text("Current plan: ${info.plan.displayName()}")
        info.currentPeriodEnd?.let { Text("Current period ends on ${formatDate(it)}") }
        info.trialEnd?.let { Text("Trial ends on ${formatDate(it)}") }
        if (info.cancelAtPeriodEnd) Text("Cancels at the end of the current period.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current plan is left out, so there is never a button to switch to the plan
            // already held.
            Plan.entries.filter { it != info.plan }.forEach { target ->
                OutlinedButton(
                    onClick = { manage("Plan changed to ${target.displayName()}.") { licenseManager.changePlan(target) } },
                    enabled = !busy.value,
                ) { Text("Switch to ${target.displayName()}") }
            }
        }
        // A subscription already set to end shows only Reactivate; any other shows only Cancel.
        if (info.cancelAtPeriodEnd) {
            Button(
                onClick = { manage("Subscription reactivated.") { licenseManager.reactivateSubscription() } },
                enabled = !busy.value,
            ) { Text("Reactivate subscription") }
        } else {
            OutlinedButton(
                onClick = { manage("Cancelled: the subscription ends with the current period.") { licenseManager.cancelSubscription() } },
                enabled = !busy.value,
            ) { Text("Cancel subscription") }
        }
        // Launched directly rather than through manage, so a refresh sets no outcome message.
        TextButton(onClick = { scope.launch { refreshBusyLicense(licenseManager, busy) } }, enabled = !busy.value) {
            Text("Refresh")
        }
        outcome?.let { Text(it) }
    }
}
