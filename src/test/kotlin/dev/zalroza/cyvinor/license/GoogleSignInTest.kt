package dev.zalroza.cyvinor.license

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Google sign-in end to end: the test is the browser, a JDK server is Google's token endpoint and
 * a MockEngine is the licence backend.
 */
class GoogleSignInTest {
    private val dir = createTempDirectory("auth-test").toFile()
    private val store = DesktopAuthStore(File(dir, "auth.json"))
    private val http = java.net.http.HttpClient.newHttpClient()
    private val backendCalls = mutableListOf<String>()

    // Google's token endpoint: answers an ID token when the verifier matches the challenge sent.
    private var challenge = ""
    private var redirectUri = ""
    /**
     * Answers 400 with invalid_grant unless the code is the fixed one and the verifier hashes to
     * the challenge captured from the auth URL.
     */
    private val tokenServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/token") { ex ->
            val form = parseQuery(ex.requestBody.readBytes().decodeToString())
            val ok = form["code"] == "the-code" && pkceCodeChallenge(form["code_verifier"]!!) == challenge
            val body = (if (ok) """{"id_token":"google-token"}""" else """{"error":"invalid_grant"}""").toByteArray()
            ex.sendResponseHeaders(if (ok) 200 else 400, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * A plain GET with the JDK client, used both for the browser's callback visit and to read the
     * status page.
     */
    private fun get(url: String): String =
        http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString()).body()

    /** A flow whose "browser" follows the auth URL straight to the callback with [state] (or the real one). */
    private fun flow(state: String? = null) = DesktopGoogleAuthFlow(
        clientId = "client",
        clientSecret = null,
        authUrl = "http://127.0.0.1:1/auth",
        tokenUrl = "http://127.0.0.1:${tokenServer.address.port}/token",
        openBrowser = { url ->
            val q = parseQuery(URI(url).rawQuery)
            challenge = q.getValue("code_challenge")
            redirectUri = q.getValue("redirect_uri")
            get("$redirectUri?code=the-code&state=${urlEncode(state ?: q.getValue("state"))}")
        },
    )

    private val backend = HttpClient(MockEngine { req: HttpRequestData ->
        val sent = (req.body as TextContent).text
        backendCalls += "${req.url.encodedPath} $sent"
        val json = when (req.url.encodedPath) {
            "/auth/google" -> """{"idToken":"app-1","refreshToken":"r-1","expiresIn":3600,"email":"a@b.c","uid":"u1"}"""
            else -> """{"idToken":"app-2","expiresIn":3600}"""
        }
        respond(json, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(LicenseManager.json) } }

    /**
     * Each call builds a new AuthManager over the same store, which the first test uses to check
     * that a session is restored.
     */
    private fun manager(flow: GoogleAuthFlow) =
        AuthManager(store, backend, CoroutineScope(Dispatchers.Default), flow, baseUrl = "http://backend")

    @AfterTest
    fun cleanUp() {
        tokenServer.stop(0)
        dir.deleteRecursively()
    }

    @Test
    fun signInThroughBrowserEndsSignedInAndSaved() = runBlocking {
        val googleFlow = flow()
        val auth = manager(googleFlow)
        assertEquals(AuthState.SignedOut, auth.state.value)

        // Signing in opens the fake browser, exchanges the code at the token server and posts the
        // Google ID token to the backend.
        assertEquals(AuthResult.Success, auth.signInWithGoogle())

        assertEquals(AuthState.SignedIn("a@b.c", "u1"), auth.state.value)
        // One backend call only, carrying the Google ID token under idToken.
        assertEquals(listOf("""/auth/google {"idToken":"google-token"}"""), backendCalls)
        val saved = store.load()!!
        assertEquals("app-1" to "r-1", saved.idToken to saved.refreshToken)
        assertEquals("app-1", auth.getIdToken())
        // The still-open callback page learns that sign-in worked.
        assertEquals("""{"status":"authenticated_pending_activation"}""", get(redirectUri.replace("/callback", "/status")))
        // A new manager restores the session from the store.
        assertEquals(AuthState.SignedIn("a@b.c", "u1"), manager(googleFlow).state.value)
    }

    @Test
    fun expiredIdTokenIsRefreshed() = runBlocking {
        // An idTokenExpiresAt of 1 is long past, so getIdToken has to refresh before it returns.
        store.save(AuthCredentials("r-1", "old", idTokenExpiresAt = 1, email = "a@b.c", uid = "u1"))
        val auth = manager(flow())

        assertEquals("app-2", auth.getIdToken())

        assertEquals(listOf("""/auth/refresh {"refreshToken":"r-1"}"""), backendCalls)
        // The refresh answer had no refresh token, so the old one is kept.
        assertEquals("app-2" to "r-1", store.load()!!.idToken to store.load()!!.refreshToken)
    }

    @Test
    fun wrongStateGivesNoToken() = runBlocking {
        // A state that differs from the one in the auth URL makes signIn give null.
        assertNull(flow(state = "forged").signIn())
    }
}
