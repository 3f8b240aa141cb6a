package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.license.LicenseInfo
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.Plan

/**
 * The thank-you view of an active licence: plan, e-mail and renewal or expiry date, with Manage
 * subscription (not for Lifetime) and deactivation on this device.
 */
@Composable
internal fun ActiveLicenseView(info: LicenseInfo, licenseManager: LicenseManager, onManage: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Premium is active. Thank you!", style = MaterialTheme.typography.headlineSmall)
        Text("Plan: ${info.plan.displayName()}")
        Text("E-mail: ${info.email}")
        if (info.plan != Plan.Lifetime) {
            // The period end is the subscription's own date; the token's expiry stands in without it.
            val date = formatDate(info.currentPeriodEnd ?: info.expiresAt)
            Text(if (info.cancelAtPeriodEnd) "Expires on $date" else "Renews on $date")
            Button(onClick = onManage) { Text("Manage subscription") }
        }
        TextButton(onClick = { licenseManager.deactivate() }) { Text("Deactivate on this device") }
    }
}
