/*
 * Drives LicenseManager against a MockEngine backend that returns whatever `answer` holds and logs
 * each request's path and Authorization header in `calls`. It also uses an in-memory LicenseStore
 * whose `saved` field tests seed and inspect. The manager gets the verifier from
 * createJwtVerifier, so no token in these cases verifies and every case stays short of an active
 * licence. Each test checks the result and its reason, that state stays Free, and from `calls`
 * which requests went out and with what credentials.
 */
package dev.zalroza.cyvinor.license

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** LicenseManager's rules short of an active licence, against a MockEngine backend and the real key. */
class LicenseManagerTest {
    /** The next answer: a status and body, or null for a connection failure. */
    private var answer: Pair<HttpStatusCode, String>? = HttpStatusCode.NotFound to ""
    /**
     * Each entry is "path header"; a request without Authorization records "null", which tells
     * anonymous calls from bearer ones.
     */
    private val calls = mutableListOf<String>()
    private val backend = HttpClient(MockEngine { req ->
        calls += "${req.url.encodedPath} ${req.headers[HttpHeaders.Authorization]}"
        // A null answer throws IOException("refused"), which the manager reports as network_error:
        // refused.
        val (status, body) = answer ?: throw IOException("refused")
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(LicenseManager.json) } }

    /**
     * load returns what save last wrote or what a test seeded, and clear nulls it, so tests can
     * assert what the manager kept or dropped.
     */
    private val store = object : LicenseStore {
        var saved: LicenseInfo? = null
        override fun load() = saved
        override fun save(info: LicenseInfo) { saved = info }
        override fun clear() { saved = null }
    }

    /**
     * Each call builds a new manager over the same backend, store and calls list. The lambda
     * supplies the ID token, and null models nobody signed in.
     */
    private fun manager(idToken: String? = "id-1") = LicenseManager(
        store, createJwtVerifier(), backend, CoroutineScope(Dispatchers.Default), { idToken }, "http://backend",
    )

    @Test
    fun checkMapsTheServersAnswer() = runBlocking {
        val licenses = manager()
        val cases = listOf(
            (HttpStatusCode.OK to """{"status":"claimable","plan":"annual"}""") to LicenseCheckResult.Claimable(Plan.Annual),
            (HttpStatusCode.OK to """{"status":"claimed","plan":"monthly"}""") to LicenseCheckResult.Claimed(Plan.Monthly),
            // A claimable answer without a plan is not trusted.
            (HttpStatusCode.OK to """{"status":"claimable"}""") to LicenseCheckResult.Invalid("unknown_200"),
            (HttpStatusCode.BadRequest to "{}") to LicenseCheckResult.Invalid("invalid_format"),
            (HttpStatusCode.NotFound to "{}") to LicenseCheckResult.Invalid("not_found"),
            (HttpStatusCode.Gone to """{"status":"cancelled"}""") to LicenseCheckResult.Invalid("cancelled"),
            (HttpStatusCode.ServiceUnavailable to "oops") to LicenseCheckResult.Invalid("unknown_503"),
            null to LicenseCheckResult.Invalid("network_error: refused"),
        )
        // The answer is set before each check, so one request consumes one case; the message names
        // the case on failure.
        for ((given, expected) in cases) {
            answer = given
            assertEquals(expected, licenses.check(" KEY-1 "), "for $given")
        }
        // The check is anonymous and binds nothing.
        assertEquals(List(cases.size) { "/license/check null" }, calls)
        assertEquals(LicenseState.Free, licenses.state.value)
    }

    @Test
    fun activationFailsWithTheServersReason() = runBlocking {
        // Nobody signed in: refused before any request.
        assertEquals(ActivationResult.Failure("auth_required"), manager(idToken = null).activate("KEY-1"))
        // With no ID token the failure comes before the backend is reached, so calls is still
        // empty when the signed-in cases start.
        assertEquals(emptyList(), calls)

        val licenses = manager()
        val cases = listOf(
            (HttpStatusCode.Forbidden to """{"error":"email_not_verified"}""") to "email_not_verified",
            (HttpStatusCode.Conflict to """{"error":"claimed_by_another_account"}""") to "claimed_by_another_account",
            // Without an error field the status code is the reason.
            (HttpStatusCode.InternalServerError to "") to "500",
            // A token the licence key doesn't verify is refused, whatever the answer claims.
            (HttpStatusCode.OK to """{"token":"a.b.c","plan":"annual","status":"active","email":"a@b.c","expiresAt":4102444800}""")
                to "invalid_signature",
            null to "network_error: refused",
        )
        for ((given, reason) in cases) {
            answer = given
            assertEquals(ActivationResult.Failure(reason), licenses.activate("KEY-1"), "for $given")
            assertEquals(LicenseState.Free, licenses.state.value)
        }
        // Every activation, failed or not, sent the ID token as a bearer header, and nothing
        // reached the store.
        assertEquals(List(cases.size) { "/license/activate Bearer id-1" }, calls)
        assertNull(store.saved)
    }

    @Test
    fun cachedLicenceWhoseTokenFailsVerificationIsDropped() = runBlocking {
        // The unverifiable cached licence is seeded before the manager exists, so it is judged
        // while the manager is constructed.
        store.saved = LicenseInfo("KEY-1", "x.y.z", Plan.Annual, "a@b.c", expiresAt = 4102444800, lastRefreshAt = 0)

        val licenses = manager()

        assertEquals(LicenseState.Free, licenses.state.value)
        assertNull(store.saved)
        assertEquals(emptyList(), calls)
    }

    @Test
    fun manageActionsAreRefusedWithoutAnActiveLicence() = runBlocking {
        val signedOut = manager(idToken = null)
        val signedIn = manager()
        for (licenses in listOf(signedOut, signedIn)) {
            // Without an ID token the reason is auth_required even with no licence, so the sign-in
            // check comes first. Signed in, the missing licence gives no_active_license.
            val reason = if (licenses === signedOut) "auth_required" else "no_active_license"
            assertEquals(ManageResult.Failure(reason), licenses.changePlan(Plan.Annual))
            assertEquals(ManageResult.Failure(reason), licenses.cancelSubscription())
            assertEquals(ManageResult.Failure(reason), licenses.reactivateSubscription())
        }
        // None of the six refusals made a request.
        assertTrue(calls.isEmpty())
    }
}
