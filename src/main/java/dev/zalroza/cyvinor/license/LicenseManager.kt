/*
 * Tracks the device's license state in a StateFlow and keeps it in sync with the license backend
 * and the local LicenseStore. At construction it loads the stored license, checks its token, and
 * starts a forced refresh. Activation and refresh responses both go through handleResponse, which
 * checks the token, saves a LicenseInfo, publishes Active and reschedules the refresh. The single
 * refreshJob is always replaced rather than stacked. Failures fall back to whatever the store
 * still holds, or Free. Plan changes require an Active license and normally force a refresh
 * afterward.
 */
package dev.zalroza.cyvinor.license

import dev.zalroza.cyvinor.telemetry.NoOpTelemetry
import dev.zalroza.cyvinor.telemetry.Telemetry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Default license backend base URL. No trailing slash. */
const val DEFAULT_BASE_URL = "https://tomato-license.example"

/**
 * Refresh window: a refresh is due once expiry is less than seven days away.
 */
private val REFRESH_BEFORE = 7.toDuration(DurationUnit.DAYS)

class LicenseManager(
    private val store: LicenseStore,
    private val verifier: JwtVerifier,
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val getIdToken: suspend () -> String?,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val telemetry: Telemetry = NoOpTelemetry,
) {
    private val _state = MutableStateFlow<LicenseState>(LicenseState.Free)
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    // Holds at most one pending refresh, because scheduleNextRefresh cancels the previous job
    // before launching a new one.
    private var refreshJob: Job? = null

    companion object {
        /**
         * Unknown response fields are ignored, and properties with default values are still
         * written into request bodies.
         */
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }

        /**
         * The HttpClient passed to the constructor needs JSON content negotiation for setBody and
         * body<T>() to work; this factory installs it using the shared json config.
         */
        fun createHttpClient(engine: HttpClientEngineFactory<*>): HttpClient {
            return HttpClient(engine) {
                install(ContentNegotiation) {
                    json(json)
                }
            }
        }
    }

    init {
        // Apply cached license on startup, then schedule refresh
        val cached = store.load()
        // With nothing cached the state stays Free and no refresh loop starts until an activation
        // succeeds.
        if (cached != null) {
            applyCached(cached)
            scope.launch {
                refreshIfNeeded(force = true)
            }
        }
    }

    // ── Activation ──────────────────────────────────────────────────────────

    /**
     * Non-binding check — verifies key is claimable without claiming it.
     * Returns LicenseCheckResult.Claimable(plan) or Claimed(plan) on success, Invalid(reason) otherwise.
     */
    suspend fun check(rawKey: String): LicenseCheckResult {
        return try {
            val resp = httpClient.post("$baseUrl/license/check") {
                contentType(ContentType.Application.Json)
                setBody(ActivateRequest(rawKey.trim()))
            }
            // A body that fails to decode becomes null, so the outcome is decided from the status
            // code alone.
            val body = runCatching { resp.body<CheckResponse>() }.getOrNull()
            when {
                // The order matters: a 200 without a plan falls through, and a 400 or 404 is
                // reported as invalid_format or not_found even if its body says cancelled.
                resp.status.value == 200 && body?.status == "claimable" && body.plan != null ->
                    LicenseCheckResult.Claimable(body.plan)
                resp.status.value == 200 && body?.status == "claimed" && body.plan != null ->
                    LicenseCheckResult.Claimed(body.plan)
                resp.status.value == 400 -> LicenseCheckResult.Invalid("invalid_format")
                resp.status.value == 404 -> LicenseCheckResult.Invalid("not_found")
                body?.status == "cancelled" -> LicenseCheckResult.Invalid("cancelled")
                else -> LicenseCheckResult.Invalid("unknown_${resp.status.value}")
            }
        } catch (e: Throwable) {
            // Network and decoding exceptions become Invalid results instead of propagating.
            LicenseCheckResult.Invalid("network_error: ${e.message ?: "unknown"}")
        }
    }

    // On any failure the state is rebuilt from the store, so a previously active license (still
    // stored) reappears; on success the new key overwrites it.
    suspend fun activate(rawKey: String): ActivationResult {
        // Keep an existing active license visible while activating another key
        val wasActive = _state.value is LicenseState.Active
        if (!wasActive) {
            _state.value = LicenseState.Activating
        }

        // Without an identity token the request is not sent, and the temporary Activating state is
        // undone.
        val idToken = getIdToken()
            ?: run {
                applyCachedOrFree()
                return ActivationResult.Failure("auth_required")
            }

        return try {
            val resp = httpClient.post("$baseUrl/license/activate") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, "Bearer $idToken") }
                setBody(ActivateRequest(rawKey.trim()))
            }

            handleResponse(rawKey.trim(), resp)
        } catch (e: Throwable) {
            applyCachedOrFree()
            ActivationResult.Failure("network_error: ${e.message ?: "unknown"}")
        }
    }

    // Shared by activation and refresh; every path leaves _state consistent with the store.
    // Failures restore the cached or Free state, and success persists, publishes and reschedules.
    private suspend fun handleResponse(licenseKey: String, resp: HttpResponse): ActivationResult {
        if (resp.status.value !in 200..299) {
            applyCachedOrFree()
            // If the error body is missing or not the expected shape, the reason is the bare
            // status code, for example "500".
            val errBody = runCatching { json.decodeFromString<ErrorResponse>(resp.bodyAsText()) }.getOrNull()
            val reason = errBody?.error ?: resp.status.value.toString()
            telemetry.track("license_activation_failed", mapOf("reason" to reason))
            return ActivationResult.Failure(reason)
        }

        val data: LicenseResponse = resp.body()
        // A null result means the token was rejected. Nothing is saved, and the previous stored
        // license stays in effect.
        val claims = verifier.verify(data.token)

        if (claims == null) {
            applyCachedOrFree()
            val reason = "invalid_signature"
            telemetry.track("license_activation_failed", mapOf("reason" to reason))
            return ActivationResult.Failure(reason)
        }

        // The key comes from the verified claims when present, otherwise from the trimmed key that
        // was sent. lastRefreshAt is stamped in epoch seconds.
        val info = LicenseInfo(
            licenseKey   = claims.licenseKey.ifEmpty { licenseKey },
            token        = data.token,
            plan         = data.plan,
            email        = data.email,
            expiresAt    = data.expiresAt,
            lastRefreshAt = Clock.System.now().epochSeconds,
            currentPeriodEnd   = data.currentPeriodEnd,
            trialEnd           = data.trialEnd,
            cancelAtPeriodEnd  = data.cancelAtPeriodEnd,
        )

        store.save(info)
        _state.value = LicenseState.Active(info)
        scheduleNextRefresh(info)
        telemetry.track("license_activated", mapOf("plan" to data.plan.name.lowercase()))
        return ActivationResult.Success
    }

    // ── Refresh ─────────────────────────────────────────────────────────────

    suspend fun refreshIfNeeded(force: Boolean) {
        // Only Active or Expired licenses refresh. From Free or Activating it returns without
        // rescheduling, which ends the refresh loop.
        val current = (_state.value as? LicenseState.Active)?.info
            ?: (_state.value as? LicenseState.Expired)?.info
            ?: return

        val now = Clock.System.now().epochSeconds
        // Examples: expiresAt five days ahead gives 5 < 7 days, so it refreshes; a lastRefreshAt
        // eight days ago also triggers a refresh even when expiry is far off.
        val shouldRefresh = force ||
            current.expiresAt - now < REFRESH_BEFORE.inWholeSeconds ||
            now - current.lastRefreshAt > 7.days.inWholeSeconds

        if (!shouldRefresh) {
            scheduleNextRefresh(current)
            return
        }

        // A missing identity token is treated as temporary, so it retries on the next scheduled
        // run.
        val idToken = getIdToken() ?: run {
            scheduleNextRefresh(current)
            return
        }

        try {
            val resp = httpClient.post("$baseUrl/license/refresh") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, "Bearer $idToken") }
                setBody(RefreshRequest(token = current.token))
            }

            when {
                // 403 and 404 are final: the stored license is cleared and no new refresh is
                // scheduled. The in-memory info is kept so the Expired state can still show it.
                resp.status == HttpStatusCode.Forbidden -> {
                    store.clear()
                    _state.value = LicenseState.Expired(current, LicenseState.ExpiryReason.Cancelled)
                }
                resp.status == HttpStatusCode.NotFound -> {
                    store.clear()
                    _state.value = LicenseState.Expired(current, LicenseState.ExpiryReason.NotFound)
                }
                // Other server errors keep the current state and retry later.
                resp.status.value !in 200..299 -> {
                    scheduleNextRefresh(current)
                }
                else -> {
                    // A successful refresh reuses the activation path, so the new token is
                    // verified and saved the same way.
                    handleResponse(current.licenseKey, resp)
                }
            }
        } catch (_: Throwable) {
            // Network error — keep cached state, reschedule
            scheduleNextRefresh(current)
        }
    }

    private fun scheduleNextRefresh(info: LicenseInfo) {
        refreshJob?.cancel()
        val now = Clock.System.now().epochSeconds
        // Delay in seconds until the refresh window opens, with a floor of one hour (3600). For
        // example, expiry 10 days ahead gives 3 days = 259200 s, and expiry 2 days ahead gives a
        // negative value clamped to 3600.
        val delaySeconds = (info.expiresAt - REFRESH_BEFORE.inWholeSeconds - now)
            .coerceAtLeast(1.hours.inWholeMilliseconds / 1000)
        refreshJob = scope.launch {
            delay(delaySeconds * 1000)
            // A non-forced run, so it reschedules itself unless a refresh is actually due.
            refreshIfNeeded(false)
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun applyCached(info: LicenseInfo) {
        // A cached token that fails verification is dropped from the store entirely.
        val claims = verifier.verify(info.token) ?: run {
            // Invalid cached token — discard it
            store.clear()
            _state.value = LicenseState.Free
            return
        }
        val now = Clock.System.now().epochSeconds
        // Expiry is judged from the stored expiresAt, not from the token claims.
        _state.value = if (now < info.expiresAt) {
            LicenseState.Active(info)
        } else {
            LicenseState.Expired(info, LicenseState.ExpiryReason.TokenExpired)
        }
    }

    // Re-reads the store instead of restoring an in-memory copy, so the state reflects whatever
    // was last saved.
    private fun applyCachedOrFree() {
        val cached = store.load()
        if (cached == null) {
            _state.value = LicenseState.Free
        } else {
            applyCached(cached)
        }
    }

    // Cancelling the job first keeps a pending refresh from reviving the license after the store
    // is cleared.
    fun deactivate() {
        refreshJob?.cancel()
        store.clear()
        _state.value = LicenseState.Free
    }

    // ── Plan management ─────────────────────────────────────────────────────

    suspend fun changePlan(target: Plan): ManageResult {
        return callManage("change", toApiId(target))
    }

    suspend fun cancelSubscription(): ManageResult {
        // Cancel skips the follow-up refresh; the other actions refresh right away to pick up the
        // new token and plan.
        return callManage("cancel", null, refreshAfter = false)
    }

    suspend fun reactivateSubscription(): ManageResult {
        return callManage("reactivate", null)
    }

    private suspend fun callManage(action: String, targetPlan: String?, refreshAfter: Boolean = true): ManageResult {
        val idToken = getIdToken() ?: return ManageResult.Failure("auth_required")
        // Only an Active license qualifies; an Expired one returns no_active_license without a
        // request.
        val activeKey = (_state.value as? LicenseState.Active)?.info?.licenseKey
            ?: return ManageResult.Failure("no_active_license")

        return try {
            val resp = httpClient.post("$baseUrl/subscription/manage") {
                contentType(ContentType.Application.Json)
                headers { append(HttpHeaders.Authorization, "Bearer $idToken") }
                setBody(ManageRequest(action = action, targetPlan = targetPlan, licenseKey = activeKey))
            }
            // Error reasons are extracted the same way as in handleResponse, with the status code
            // as the fallback.
            if (resp.status.value !in 200..299) {
                val errBody = runCatching { json.decodeFromString<ErrorResponse>(resp.bodyAsText()) }.getOrNull()
                ManageResult.Failure(errBody?.error ?: resp.status.value.toString())
            } else {
                // Refresh to get updated JWT & plan
                if (refreshAfter) refreshIfNeeded(force = true)
                // Success is returned once the refresh call returns, whatever state that refresh
                // left behind.
                telemetry.track("subscription_managed", mapOf("action" to action, "target_plan" to (targetPlan ?: "")))
                ManageResult.Success
            }
        } catch (e: Throwable) {
            ManageResult.Failure("network_error: ${e.message ?: "unknown"}")
        }
    }

    // Maps each Plan to the identifier sent as targetPlan. Because this when is an expression with
    // no else, a new Plan value needs a branch here.
    private fun toApiId(plan: Plan): String = when (plan) {
        Plan.Monthly  -> "monthly"
        Plan.Annual   -> "annual"
        Plan.Lifetime -> "lifetime"
    }
}
