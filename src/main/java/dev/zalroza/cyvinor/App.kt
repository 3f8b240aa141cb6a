/*
 * Hosts the app's root composable, which reacts to timer events and picks what to draw. A
 * coroutine tied to the app instance collects timer events to play sounds, send telemetry and lock
 * or release the screen. The UI reads the timer's state and settings flows and chooses between a
 * full-window break overlay and the timer or settings route. A telemetry consent dialog is drawn
 * on top while consent is still pending.
 */
package dev.zalroza.cyvinor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.platform.BreakBlockMode
import dev.zalroza.cyvinor.settings.TelemetryConsent
import dev.zalroza.cyvinor.timer.TimerEvent
import dev.zalroza.cyvinor.ui.CustomizedBreakOverlay
import dev.zalroza.cyvinor.ui.SettingsScreen
import dev.zalroza.cyvinor.ui.TelemetryConsentDialog
import dev.zalroza.cyvinor.ui.TimerScreen
import dev.zalroza.cyvinor.ui.UpdateAvailableBanner
import dev.zalroza.cyvinor.ui.skipBindingFor
import dev.zalroza.cyvinor.ui.theme.AppTheme
import dev.zalroza.cyvinor.update.UpdateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Root composable: collects the timer's event stream to play start/end sounds
 * and lock the screen on breaks, switches between the timer and settings
 * screens, and guards timer actions behind the "requirePasswordTo*" settings.
 *
 * [app] defaults to [rememberPomodoroApp].
 */
@Composable
fun App(
    app: PomodoroApp = rememberPomodoroApp(),
    onOpenPremium: (() -> Unit)? = null,
    onOpenManageSubscription: (() -> Unit)? = null,
) {
    // Keyed on the app, so collection restarts only when a different app instance is passed, and
    // stops when the composable leaves the composition.
    LaunchedEffect(app) {
        // Settings are read through .value at each event, so sound and lock choices follow the
        // latest settings rather than a value captured when collection began.
        app.timer.events.collect { event ->
            when (event) {
                is TimerEvent.PhaseStarted -> {
                    val settings = app.timer.settings.value
                    val sound = if (event.phase.isBreak) settings.breakSound else settings.focusSound
                    // Wrapped so that a playback exception cannot escape and end the collecting
                    // coroutine, which would stop all later event handling.
                    runCatching { app.soundPlayer.play(sound) }
                }
                is TimerEvent.PhaseEnded -> {
                    val settings = app.timer.settings.value
                    // The sound is picked by the phase being entered, so ending a focus phase into
                    // a break plays breakSound.
                    val sound = if (event.next.isBreak) settings.breakSound else settings.focusSound
                    runCatching { app.soundPlayer.play(sound) }
                    // Sent for every ended phase, breaks included; was_break separates them, and
                    // ended_phase is the enum name lowercased.
                    app.telemetry.track(
                        "pomodoro_completed",
                        mapOf(
                            "ended_phase" to event.ended.name.lowercase(),
                            "was_break" to event.ended.isBreak,
                        ),
                    )
                    // Locks only on entry to a break and only when lockOnBreak is set; ending a
                    // break into another phase never takes this branch.
                    if (settings.lockOnBreak && event.next.isBreak) {
                        // The break duration isn't carried by the event, so read it
                        // back from the timer state.
                        val duration = app.timer.state.value.total
                        // The lock call runs on Dispatchers.IO, and the collector suspends until
                        // it returns before handling the next event.
                        runCatching { withContext(Dispatchers.IO) { app.screenLocker.lockForBreak(duration) } }
                    }
                    // Runs on every move into a non-break phase, even when lockOnBreak is off or
                    // no lock was taken.
                    if (!event.next.isBreak) {
                        // Release the lock once the break is over; failures are
                        // swallowed so this collector keeps running.
                        runCatching { app.screenLocker.release() }
                    }
                }
                // Always plays focusSound, whatever phase the run ended on.
                TimerEvent.RunCompleted -> {
                    val settings = app.timer.settings.value
                    runCatching { app.soundPlayer.play(settings.focusSound) }
                    // Failures are swallowed so this collector keeps running.
                    runCatching { app.screenLocker.release() }
                }
            }
        }
    }

    // Held across recompositions and starts on the timer screen; the break overlay below hides it
    // without changing it, so the same screen returns after the break.
    var route by remember { mutableStateOf(Route.Timer) }

    AppTheme(darkTheme = false) {
        Surface(modifier = Modifier.fillMaxSize()) {
            val timerState by app.timer.state.collectAsState()
            val settings by app.timer.settings.collectAsState()
            // All four conditions must hold, so a paused break, or any other screen-locker mode,
            // shows the normal screens instead.
            if (settings.lockOnBreak && timerState.phase.isBreak && timerState.running && app.screenLocker.mode == BreakBlockMode.InlineOverlay) {
                // The break overlay takes over the whole window for the
                // break's duration.
                val skip = skipBindingFor(app.timer, settings)
                // Skipping goes through the binding built from the settings, which supplies both
                // the skip action and the password check the overlay uses.
                CustomizedBreakOverlay(
                    look = settings.breakOverlay,
                    imageManager = app.overlayImageManager,
                    phase = timerState.phase,
                    remaining = timerState.remaining,
                    onSkip = skip.onSkip,
                    passwordCheck = skip.passwordCheck,
                )
            } else {
                when (route) {
                    Route.Timer -> Column(modifier = Modifier.fillMaxSize()) {
                        // Only read on the timer route, so the update banner appears there and
                        // only while the checker reports Available.
                        val updateState by app.updateChecker.state.collectAsState()
                        (updateState as? UpdateState.Available)?.let {
                            UpdateAvailableBanner(it, app.updater, app.updateChecker)
                        }
                        // Each action is passed to requestProtected along with its own settings
                        // flag; skip and previous share requirePasswordToAdvance.
                        TimerScreen(
                            timer = app.timer,
                            onOpenSettings = {
                                app.requestProtected(settings.protectSettingsWithPassword) { route = Route.Settings }
                            },
                            onPause = { app.requestProtected(settings.requirePasswordToPause) { app.timer.pause() } },
                            onSkip = { app.requestProtected(settings.requirePasswordToAdvance) { app.timer.skip() } },
                            onReset = { app.requestProtected(settings.requirePasswordToReset) { app.timer.reset() } },
                            onPrevious = { app.requestProtected(settings.requirePasswordToAdvance) { app.timer.previous() } },
                        )
                    }

                    Route.Settings -> {
                        // Collected only while the settings route is shown.
                        val premium by app.isPremium.collectAsState()
                        SettingsScreen(
                            timer = app.timer,
                            screenLocker = app.screenLocker,
                            soundPlayer = app.soundPlayer,
                            loginItemManager = app.loginItemManager,
                            licenseManager = app.licenseManager,
                            authManager = app.authManager,
                            pricingRepository = app.pricingRepository,
                            overlayImageManager = app.overlayImageManager,
                            updateChecker = app.updateChecker,
                            updater = app.updater,
                            isPremium = premium,
                            onBack = { route = Route.Timer },
                            onPreviewOverlay = {
                                val cust = when (it) {
                                    // Reads settings.value at click time, so a preview uses the
                                    // latest saved look for the chosen slot.
                                    OverlaySlot.Launcher -> app.timer.settings.value.launcherOverlay
                                    OverlaySlot.Break -> app.timer.settings.value.breakOverlay
                                }
                                app.previewOverlay(it, cust)
                            },
                            onCustomizeOverlay = app::openOverlayCustomization,
                            onOpenPremium = onOpenPremium,
                            onOpenManageSubscription = onOpenManageSubscription,
                        )
                    }
                }
            }

            // Drawn after the main content inside the Surface, so it shows over the overlay or
            // either route for as long as consent is Pending.
            if (settings.telemetryConsent == TelemetryConsent.Pending) {
                TelemetryConsentDialog(
                    onAllow = { app.setTelemetryConsent(true) },
                    onDeny = { app.setTelemetryConsent(false) },
                )
            }
        }
    }
}
