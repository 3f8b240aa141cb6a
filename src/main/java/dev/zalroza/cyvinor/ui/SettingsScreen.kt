/*
 * Builds the scrolling settings page in sections: timer lengths, sounds, breaks, the skip password
 * and what it guards, overlays, system options, licence and updates. Every settings edit goes
 * through the local update helper, which applies a copy-based change to the timer's current
 * settings; the page then redraws from the timer's settings flow. Licence, sign-in and update
 * status are read from their managers' state flows, while the lock test and the login item run on
 * Dispatchers.IO with their results kept in local state. isPremium only changes labels and which
 * buttons appear; the password switches stay editable either way.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.AuthState
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.overlay.OverlayImageManager
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.platform.LockTestResult
import dev.zalroza.cyvinor.platform.LoginItemAvailability
import dev.zalroza.cyvinor.platform.LoginItemManager
import dev.zalroza.cyvinor.platform.LoginItemResult
import dev.zalroza.cyvinor.platform.ScreenLocker
import dev.zalroza.cyvinor.platform.SoundPlayer
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.settings.PomodoroSettings
import dev.zalroza.cyvinor.timer.PomodoroTimer
import dev.zalroza.cyvinor.update.UpdateChecker
import dev.zalroza.cyvinor.update.UpdateState
import dev.zalroza.cyvinor.update.Updater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every user-facing setting, plus start at login, the break lock test, the licence and updates.
 * Each change goes through [PomodoroTimer.updateSettings]; pricing and overlay images are left to
 * the premium window and the overlay editor.
 */
@Composable
fun SettingsScreen(
    timer: PomodoroTimer,
    screenLocker: ScreenLocker,
    soundPlayer: SoundPlayer,
    loginItemManager: LoginItemManager,
    licenseManager: LicenseManager,
    authManager: AuthManager,
    pricingRepository: PricingRepository,
    overlayImageManager: OverlayImageManager,
    updateChecker: UpdateChecker,
    updater: Updater,
    isPremium: Boolean,
    onBack: () -> Unit,
    onPreviewOverlay: (OverlaySlot) -> Unit,
    onCustomizeOverlay: (OverlaySlot) -> Unit,
    onOpenPremium: (() -> Unit)?,
    onOpenManageSubscription: (() -> Unit)?,
) {
    // Each collectAsState redraws the page when its flow emits, so the timer, licence, sign-in and
    // update sections follow their sources.
    val settings by timer.settings.collectAsState()
    val licenseState by licenseManager.state.collectAsState()
    val authState by authManager.state.collectAsState()
    val updateState by updateChecker.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The text field keeps its own copy, so typing isn't held up by the settings flow.
    var password by remember { mutableStateOf(settings.skipPassword) }
    // Null until the first test; then it keeps the last result for as long as the page stays in
    // the composition.
    var lockTest by remember { mutableStateOf<LockTestResult?>(null) }
    // main() turns the login item on at every start where one is available, so it starts on.
    var startAtLogin by remember { mutableStateOf(true) }
    // Reason from the last failed change; any non-Failed result clears it.
    var startAtLoginError by remember { mutableStateOf<String?>(null) }

    // Edits the settings as they are at the time of the change, not as this composition saw them.
    fun update(change: (PomodoroSettings) -> PomodoroSettings) = timer.updateSettings(change(timer.settings.value))

    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        }

        Text("Timer", style = MaterialTheme.typography.titleMedium)
        // The field reports only values above zero, so update never stores 0 or a negative length;
        // typing 25 stores workMinutes = 25.
        PositiveIntField("Work minutes", settings.workMinutes) { n -> update { it.copy(workMinutes = n) } }
        PositiveIntField("Short break minutes", settings.shortBreakMinutes) { n -> update { it.copy(shortBreakMinutes = n) } }
        PositiveIntField("Long break minutes", settings.longBreakMinutes) { n -> update { it.copy(longBreakMinutes = n) } }
        PositiveIntField("Sessions before a long break", settings.sessionsBeforeLongBreak) { n ->
            update { it.copy(sessionsBeforeLongBreak = n) }
        }
        PositiveIntField("Total sessions", settings.totalSessions) { n -> update { it.copy(totalSessions = n) } }

        HorizontalDivider()
        Text("Sounds", style = MaterialTheme.typography.titleMedium)
        SoundChoice("Focus sound", settings.focusSound, soundPlayer) { s -> update { it.copy(focusSound = s) } }
        SoundChoice("Break sound", settings.breakSound, soundPlayer) { s -> update { it.copy(breakSound = s) } }

        HorizontalDivider()
        Text("Breaks", style = MaterialTheme.typography.titleMedium)
        SwitchRow("Lock the screen during breaks", settings.lockOnBreak) { v -> update { it.copy(lockOnBreak = v) } }
        SwitchRow("Allow skipping a break", settings.allowSkipBreak) { v -> update { it.copy(allowSkipBreak = v) } }
        // Shown only when the locker has instructions; null shows nothing.
        screenLocker.setupInstructions?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The test may hold the screen for a moment, so it runs off the UI thread.
            OutlinedButton(onClick = {
                scope.launch { lockTest = withContext(Dispatchers.IO) { screenLocker.testLock() } }
            }) { Text("Test lock") }
            // Each LockTestResult has its own wording; Failed shows the locker's reason.
            lockTest?.let {
                Text(
                    when (it) {
                        LockTestResult.Success -> "The lock worked"
                        is LockTestResult.Failed -> "The lock failed: ${it.reason}"
                        LockTestResult.Unsupported -> "Not supported here"
                    },
                )
            }
        }

        HorizontalDivider()
        Text("Password", style = MaterialTheme.typography.titleMedium)
        // Each keystroke is stored at once; clearing the field stores an empty password, which
        // skipBindingFor treats as no check.
        PasswordTextField(
            value = password,
            onValueChange = { p ->
                password = p
                update { it.copy(skipPassword = p) }
            },
            label = "Skip password (empty: none)",
            modifier = Modifier.fillMaxWidth(),
        )
        // requestProtected asks for the password only with premium active.
        val premiumMark = if (isPremium) "" else " (Premium)"
        // The switch still stores its value without premium; only the label marks it.
        SwitchRow("Require it to pause$premiumMark", settings.requirePasswordToPause) { v ->
            update { it.copy(requirePasswordToPause = v) }
        }
        SwitchRow("Require it to skip or go back$premiumMark", settings.requirePasswordToAdvance) { v ->
            update { it.copy(requirePasswordToAdvance = v) }
        }
        SwitchRow("Require it to reset$premiumMark", settings.requirePasswordToReset) { v ->
            update { it.copy(requirePasswordToReset = v) }
        }
        SwitchRow("Protect settings with it$premiumMark", settings.protectSettingsWithPassword) { v ->
            update { it.copy(protectSettingsWithPassword = v) }
        }
        // onOpenPremium is nullable, so the button is left out when the caller gives no way to
        // open the premium window.
        if (!isPremium) {
            Text("These take effect with Premium.", style = MaterialTheme.typography.bodySmall)
            onOpenPremium?.let { Button(onClick = it) { Text("Get Premium") } }
        }

        HorizontalDivider()
        Text("Overlays", style = MaterialTheme.typography.titleMedium)
        SwitchRow("Show the launcher overlay at login", settings.launcherOverlayEnabled) { v ->
            update { it.copy(launcherOverlayEnabled = v) }
        }
        SwitchRow("Hide the launcher's dismiss button", settings.hideLauncherDismiss) { v ->
            update { it.copy(hideLauncherDismiss = v) }
        }
        // The when below is an expression over OverlaySlot, so a new slot won't compile until it
        // gets a label here.
        for (slot in OverlaySlot.entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when (slot) {
                        OverlaySlot.Launcher -> "Launcher overlay"
                        OverlaySlot.Break -> "Break overlay"
                    },
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { onPreviewOverlay(slot) }) { Text("Preview") }
                TextButton(onClick = { onCustomizeOverlay(slot) }) { Text("Customize") }
            }
        }

        HorizontalDivider()
        Text("System", style = MaterialTheme.typography.titleMedium)
        SwitchRow("Show the timer in the tray", settings.showTimerInTray) { v -> update { it.copy(showTimerInTray = v) } }
        // Bound to a val so the Unavailable branch can read its reason by smart cast.
        when (val availability = loginItemManager.availability) {
            LoginItemAvailability.Available -> {
                // The switch moves only once the login item has really changed; systemctl can
                // take seconds, so that runs off the UI thread.
                SwitchRow("Start at login", startAtLogin) { v ->
                    scope.launch {
                        val result = withContext(Dispatchers.IO) { loginItemManager.setEnabled(v) }
                        // A Failed result leaves the switch where it was and shows its reason
                        // below; any other result clears the error and moves the switch.
                        startAtLoginError = (result as? LoginItemResult.Failed)?.reason
                        if (startAtLoginError == null) startAtLogin = v
                    }
                }
                startAtLoginError?.let { Text("Couldn't change it: $it", color = MaterialTheme.colorScheme.error) }
            }
            is LoginItemAvailability.Unavailable -> {
                Text("Start at login")
                Text(availability.reason, style = MaterialTheme.typography.bodySmall)
            }
        }

        HorizontalDivider()
        Text("Licence", style = MaterialTheme.typography.titleMedium)
        // Every LicenseState and expiry reason has its own wording; Active shows the plan's
        // display name.
        Text(
            when (val s = licenseState) {
                LicenseState.Free -> "Free"
                LicenseState.Activating -> "Activating…"
                is LicenseState.Active -> "Premium active: ${s.info.plan.displayName()}"
                is LicenseState.Expired -> "Premium expired: " + when (s.reason) {
                    LicenseState.ExpiryReason.TokenExpired -> "the licence ran out"
                    LicenseState.ExpiryReason.Cancelled -> "the subscription was cancelled"
                    LicenseState.ExpiryReason.NotFound -> "the licence was not found"
                }
            },
        )
        (authState as? AuthState.SignedIn)?.let { signedIn ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This row appears only while signed in; other auth states show nothing here.
                Text("Signed in as ${signedIn.email}", modifier = Modifier.weight(1f))
                TextButton(onClick = authManager::signOut) { Text("Sign out") }
            }
        }
        // Premium users get Manage subscription, others Get Premium; either button is left out
        // when its callback is null.
        if (isPremium) {
            onOpenManageSubscription?.let { OutlinedButton(onClick = it) { Text("Manage subscription") } }
        } else {
            onOpenPremium?.let { Button(onClick = it) { Text("Get Premium") } }
        }

        HorizontalDivider()
        Text("Updates", style = MaterialTheme.typography.titleMedium)
        Text("Version ${updateChecker.currentVersion}")
        // Available hands the state to UpdateAvailableBanner together with the updater and the
        // checker.
        when (val s = updateState) {
            is UpdateState.Idle -> Text("Not checked yet")
            UpdateState.Checking -> Text("Checking…")
            is UpdateState.UpToDate -> Text("Up to date")
            is UpdateState.Error -> Text("The check failed: ${s.reason}")
            is UpdateState.Available -> UpdateAvailableBanner(s, updater, updateChecker)
        }
        // Disabled only while the state is Checking, so a new check can't start on top of a
        // running one.
        OutlinedButton(onClick = updateChecker::check, enabled = updateState != UpdateState.Checking) {
            Text("Check for updates")
        }
    }
}
