package dev.zalroza.cyvinor.license

import dev.zalroza.cyvinor.telemetry.NoOpTelemetry
import dev.zalroza.cyvinor.telemetry.Telemetry
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Signs the user in with Google through the licence backend and keeps the backend's ID token
 * fresh for [LicenseManager].
 */
class AuthManager(
    private val store: AuthStore,
    private val httpClient: HttpClient,
    // Kept for the caller's signature; every call here runs in the caller's coroutine.
    @Suppress("unused") scope: CoroutineScope,
    internal val googleAuthFlow: GoogleAuthFlow,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val telemetry: Telemetry = NoOpTelemetry,
) {
    private val _state = MutableStateFlow(storedState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Runs the browser sign-in, then trades Google's ID token for the backend's credentials.
     * On failure the state goes back to what the store holds.
     */
    suspend fun signInWithGoogle(): AuthResult {
        if (!googleAuthFlow.isSupported()) return AuthResult.Failure("unsupported")
        _state.value = AuthState.Working
        val result = try {
            exchangeGoogleToken()
        } catch (e: CancellationException) {
            _state.value = storedState()
            throw e
        } catch (e: Exception) {
            AuthResult.Failure("network_error: ${e.message ?: "unknown"}")
        }
        if (result is AuthResult.Failure) {
            _state.value = storedState()
            // The flow already told the page about its own failures ("cancelled" = no Google token).
            if (result.reason != "cancelled") {
                publishGoogleCallbackStatus(if (result.reason == "email_not_verified") result.reason else "signin_failed")
            }
        }
        return result
    }

    private suspend fun exchangeGoogleToken(): AuthResult {
        val googleIdToken = googleAuthFlow.signIn() ?: return AuthResult.Failure("cancelled")
        val resp = httpClient.post("$baseUrl/auth/google") {
            contentType(ContentType.Application.Json)
            setBody(GoogleSignInRequest(googleIdToken))
        }
        if (resp.status.value !in 200..299) return AuthResult.Failure(errorReason(resp))
        val body = resp.body<AuthTokenResponse>()
        if (body.refreshToken == null || body.email == null || body.uid == null) {
            return AuthResult.Failure("invalid_response")
        }
        store.save(
            AuthCredentials(
                refreshToken = body.refreshToken,
                idToken = body.idToken,
                idTokenExpiresAt = Clock.System.now().epochSeconds + body.expiresIn,
                email = body.email,
                uid = body.uid,
            )
        )
        _state.value = AuthState.SignedIn(body.email, body.uid)
        telemetry.track("signed_in", mapOf("method" to "google"))
        // The page waits for the licence activation that follows a sign-in.
        publishGoogleCallbackStatus("authenticated_pending_activation")
        return AuthResult.Success
    }

    /**
     * The stored ID token while it is valid, else a refreshed one; null when signed out or when
     * the refresh fails.
     */
    suspend fun getIdToken(): String? {
        val creds = store.load() ?: return null
        val now = Clock.System.now().epochSeconds
        if (creds.idTokenExpiresAt > now) return creds.idToken
        return try {
            val resp = httpClient.post("$baseUrl/auth/refresh") {
                contentType(ContentType.Application.Json)
                setBody(AuthRefreshRequest(creds.refreshToken))
            }
            if (resp.status.value !in 200..299) return null
            val body = resp.body<AuthTokenResponse>()
            val updated = creds.copy(
                idToken = body.idToken,
                refreshToken = body.refreshToken ?: creds.refreshToken,
                idTokenExpiresAt = now + body.expiresIn,
            )
            store.save(updated)
            updated.idToken
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    fun signOut() {
        store.clear()
        _state.value = AuthState.SignedOut
    }

    /** True when the backend accepted the request to (re)send the verification e-mail. */
    suspend fun sendVerificationEmail(email: String): Boolean = try {
        val resp = httpClient.post("$baseUrl/auth/send-verification") {
            contentType(ContentType.Application.Json)
            setBody(VerificationEmailRequest(email))
        }
        resp.status.value in 200..299
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }

    /** Shows [reason] on the browser page the sign-in left open. */
    fun publishGoogleCallbackStatus(reason: String) {
        googleAuthFlow.publishCallbackStatus(reason)
    }

    private fun storedState(): AuthState =
        store.load()?.let { AuthState.SignedIn(it.email, it.uid) } ?: AuthState.SignedOut

    /** The backend's `error` field, else the bare status code, as LicenseManager reports it. */
    private suspend fun errorReason(resp: HttpResponse): String =
        runCatching { LicenseManager.json.decodeFromString<ErrorResponse>(resp.bodyAsText()).error }.getOrNull()
            ?: resp.status.value.toString()
}
