package dev.zalroza.cyvinor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.DEFAULT_BASE_URL
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.license.createAuthStore
import dev.zalroza.cyvinor.license.createGoogleAuthFlow
import dev.zalroza.cyvinor.license.createJwtVerifier
import dev.zalroza.cyvinor.license.createLicenseHttpClient
import dev.zalroza.cyvinor.license.createLicenseStore
import dev.zalroza.cyvinor.overlay.OverlayCustomization
import dev.zalroza.cyvinor.overlay.OverlayImageManager
import dev.zalroza.cyvinor.overlay.OverlaySlot
import dev.zalroza.cyvinor.overlay.createOverlayImageManager
import dev.zalroza.cyvinor.platform.LoginItemManager
import dev.zalroza.cyvinor.platform.ScreenLocker
import dev.zalroza.cyvinor.platform.SettingsStore
import dev.zalroza.cyvinor.platform.SoundPlayer
import dev.zalroza.cyvinor.platform.TimerStateStore
import dev.zalroza.cyvinor.platform.createLoginItemManager
import dev.zalroza.cyvinor.platform.createScreenLocker
import dev.zalroza.cyvinor.platform.createSettingsStore
import dev.zalroza.cyvinor.platform.createSoundPlayer
import dev.zalroza.cyvinor.platform.createTimerStateStore
import dev.zalroza.cyvinor.pricing.PricingRepository
import dev.zalroza.cyvinor.pricing.createPricingStore
import dev.zalroza.cyvinor.pricing.systemLocaleLanguageTag
import dev.zalroza.cyvinor.settings.TelemetryConsent
import dev.zalroza.cyvinor.telemetry.Telemetry
import dev.zalroza.cyvinor.telemetry.createTelemetry
import dev.zalroza.cyvinor.timer.PomodoroTimer
import dev.zalroza.cyvinor.update.DEFAULT_MANIFEST_URL
import dev.zalroza.cyvinor.update.UpdateChecker
import dev.zalroza.cyvinor.update.Updater
import dev.zalroza.cyvinor.update.currentPlatformKey
import io.ktor.client.HttpClient
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Uuid is still experimental in the Kotlin standard library, so this opt-in is required to call
 * it.
 */
@OptIn(ExperimentalUuidApi::class)
internal fun generateAnonymousId(): String = Uuid.random().toString()

@Composable
fun rememberPomodoroApp(): PomodoroApp {
    val scope = rememberCoroutineScope()
    // Keyed on scope, so a new scope gives a new PomodoroApp tied to it.
    return remember(scope) { PomodoroApp(scope) }
}

/**
 * Holds app-wide singletons.
 */
class PomodoroApp(
    private val scope: CoroutineScope,
    /** Base URL of the licence, plans, sign-in and telemetry backend; CYVINOR_BACKEND_URL overrides it. */
    backendUrl: String = System.getenv("CYVINOR_BACKEND_URL") ?: DEFAULT_BASE_URL,
) {

    /** Persists settings. */
    val settingsStore: SettingsStore = createSettingsStore()
    /**
     * Private because the timer takes it as its own stateStore.
     */
    private val timerStateStore: TimerStateStore = createTimerStateStore()
    val soundPlayer: SoundPlayer = createSoundPlayer()
    /** Locks the OS screen. */
    val screenLocker: ScreenLocker = createScreenLocker()
    /** Manages the app's login item. */
    val loginItemManager: LoginItemManager = createLoginItemManager()

    /**
     * The timer starts from persisted settings and state; the init block then saves every settings
     * change back.
     */
    val timer: PomodoroTimer = PomodoroTimer(
        scope = scope,
        initialSettings = settingsStore.load(),
        initialSnapshot = timerStateStore.load(),
        stateStore = timerStateStore,
    )

    // ---- Monetization plumbing ----

    /** Shared Ktor client used by every network component below. */
    private val httpClient = createLicenseHttpClient()

    /** Telemetry, sent only with user consent. */
    val telemetry: Telemetry = createTelemetry(backendUrl)

    /** Sign-in, over the shared [httpClient]. */
    val authManager = AuthManager(createAuthStore(), httpClient, scope, createGoogleAuthFlow(), backendUrl, telemetry)

    /** License state machine; fetches ID tokens from [authManager]. */
    val licenseManager = LicenseManager(
        store = createLicenseStore(),
        verifier = createJwtVerifier(),
        httpClient = httpClient,
        scope = scope,
        getIdToken = { authManager.getIdToken() },
        baseUrl = backendUrl,
        telemetry = telemetry,
    )

    /** Checks for app updates. */
    val updateChecker = UpdateChecker(
        httpClient, scope, currentVersion = "1.0.12", platformKey = currentPlatformKey(),
        manifestUrl = System.getenv("CYVINOR_UPDATE_URL") ?: DEFAULT_MANIFEST_URL,
    )

    /** Downloads and installs updates. */
    val updater = Updater(httpClient, settingsStore)

    val pricingRepository = PricingRepository(httpClient, createPricingStore(), scope, backendUrl)

    val overlayImageManager: OverlayImageManager = createOverlayImageManager()

    /** True only while the license state is [LicenseState.Active]. */
    val isPremium: StateFlow<Boolean> = licenseManager.state
        .map { it is LicenseState.Active }
        .stateIn(scope, SharingStarted.Eagerly, initialValue = false)

    // ---- Per-process admin-password confirmation ----

    // In-memory only; never persisted.
    private val _pendingAdminAction = MutableStateFlow<PendingAdminAction?>(null)
    val pendingAdminAction: StateFlow<PendingAdminAction?> = _pendingAdminAction.asStateFlow()

    /** Ephemeral overlay look-preview; never persisted. */
    data class OverlayPreviewRequest(val slot: OverlaySlot, val value: OverlayCustomization)

    private val _overlayPreview = MutableStateFlow<OverlayPreviewRequest?>(null)
    val overlayPreview: StateFlow<OverlayPreviewRequest?> = _overlayPreview.asStateFlow()

    // Non-null while the overlay customization dialog is open for this slot.
    private val _overlayCustomizationOpen = MutableStateFlow<OverlaySlot?>(null)
    val overlayCustomizationOpen: StateFlow<OverlaySlot?> = _overlayCustomizationOpen.asStateFlow()

    /**
     * Opening another slot replaces the current one; only one dialog slot is tracked.
     */
    fun openOverlayCustomization(slot: OverlaySlot) { _overlayCustomizationOpen.value = slot }
    fun closeOverlayCustomization() { _overlayCustomizationOpen.value = null }

    /** Publishes [value] as a transient live preview on [slot] for five seconds. */
    fun previewOverlay(slot: OverlaySlot, value: OverlayCustomization) {
        val request = OverlayPreviewRequest(slot, value)
        _overlayPreview.value = request
        scope.launch {
            delay(5_000)
            // Identity, not equality: a newer preview published within five seconds must not be
            // cleared by an older timer. Example: preview A at 0 s, B at 3 s; A's job at 5 s sees
            // B and leaves it, and B is cleared at 8 s.
            if (_overlayPreview.value === request) _overlayPreview.value = null
        }
    }

    /**
     * Calls [action] only if the admin password gate is not in effect.
     *
     * Gate conditions (ALL must hold): [requiresAuth] is true, a password is set in settings,
     * and a premium license is active. If any condition fails the action runs immediately;
     * otherwise it is queued as a [PendingAdminAction] awaiting confirmation.
     */
    fun requestProtected(requiresAuth: Boolean, action: () -> Unit) {
        // An empty skipPassword means no password is set. isPremium starts false until the license
        // state maps to Active, so early requests run ungated.
        val gated = requiresAuth && timer.settings.value.skipPassword.isNotEmpty() && isPremium.value
        if (gated) {
            // A second gated request while one is pending replaces it; the earlier action never
            // runs.
            _pendingAdminAction.value = PendingAdminAction(action)
        } else {
            action()
        }
    }

    /** Called by the password dialog host. [approved] true runs the pending action, false cancels. */
    fun resolvePendingAdminAction(approved: Boolean) {
        val current = _pendingAdminAction.value
        // Cleared before invoking, so a second resolve or a re-entrant request from inside the
        // action never runs the same action twice. With nothing pending, this is a no-op.
        _pendingAdminAction.value = null
        if (approved) {
            current?.onConfirmed?.invoke()
        }
    }

    // Consent value seen at the last consent emission; starts as the loaded value.
    private var lastConsent: TelemetryConsent = settingsStore.load().telemetryConsent

    // Prevents repeated app_started dispatches within the same session.
    private var appStartedTracked = false

    /**
     * Kotlin runs initializers and init blocks in textual order, so this block must stay below
     * lastConsent and appStartedTracked, which the collectors use.
     */
    init {
        // Persist settings whenever they change.
        scope.launch { timer.settings.collect { settingsStore.save(it) } }

        // Kick off the background update check.
        updateChecker.check()

        // React to telemetry consent changes: push consent to Telemetry and fire app_started on first opt-in.
        scope.launch {
            // Pairing consent with the anonymous ID means unrelated settings edits don't re-push
            // consent, but a new ID with unchanged consent does.
            timer.settings
                .map { it.telemetryConsent to it.telemetryAnonymousId }
                .distinctUntilChanged()
                .collect { (consent, anonId) ->
                    when (consent) {
                        TelemetryConsent.Accepted -> {
                            telemetry.setConsent(accepted = true, anonymousId = anonId)
                            // Sync static user properties on every Accepted emission.
                            telemetry.setUserProperty(
                                name = "environment",
                                value = "production",
                            )
                            telemetry.setUserProperty("app_version", "1.0.12")
                            telemetry.setUserProperty("locale", systemLocaleLanguageTag())
                            // This may still read the initial false; the isPremium collector below
                            // sends the later value.
                            telemetry.setUserProperty("has_premium", isPremium.value)
                            // Never reset, so declining and then accepting again in the same
                            // process does not send app_started a second time.
                            if (!appStartedTracked) {
                                appStartedTracked = true
                                telemetry.track(
                                    "app_started",
                                    mapOf(
                                        "version" to "1.0.12",
                                        "environment" to "production",
                                        "locale" to systemLocaleLanguageTag(),
                                        "has_premium" to isPremium.value,
                                    ),
                                )
                            }
                        }
                        // Pending is treated like Declined until the user chooses.
                        TelemetryConsent.Declined, TelemetryConsent.Pending ->
                            // Revoke consent.
                            telemetry.setConsent(accepted = false, anonymousId = anonId)
                    }
                    lastConsent = consent
                }
        }

        // Push every premium status change (TRUE/FALSE) to Telemetry.
        scope.launch {
            // isPremium is a StateFlow, so this receives the current value first and then only
            // distinct changes.
            isPremium.collect { premium ->
                telemetry.setUserProperty(name = "has_premium", value = premium)
            }
        }
    }

    fun setTelemetryConsent(accepted: Boolean) {
        val current = timer.settings.value
        val newConsent = if (accepted) TelemetryConsent.Accepted else TelemetryConsent.Declined
        // The existing ID is kept across decline and re-accept; a new one is generated only when
        // none is stored, including on a decline.
        var anonId = current.telemetryAnonymousId.ifEmpty { generateAnonymousId() }
        timer.updateSettings(current.copy(telemetryConsent = newConsent, telemetryAnonymousId = anonId))
    }

}
