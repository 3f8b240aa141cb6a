/*
 * Renders LicenseKeySection with a real LicenseManager and AuthManager sharing one MockEngine
 * backend. The backend logs each request's path and JSON body in `calls` and answers from a
 * per-test map, or with 404 not_found. Sign-in returns a fixed token or null, and auth state lives
 * in a fresh temporary file. One test follows a refused key; the other follows a claimable key
 * through sign-in to a refused activation. Both check the text shown, the requests in order, and
 * that licence state stays Free.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.DesktopAuthStore
import dev.zalroza.cyvinor.license.GoogleAuthFlow
import dev.zalroza.cyvinor.license.LicenseInfo
import dev.zalroza.cyvinor.license.LicenseManager
import dev.zalroza.cyvinor.license.LicenseState
import dev.zalroza.cyvinor.license.LicenseStore
import dev.zalroza.cyvinor.license.createJwtVerifier
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class LicenseKeySectionTest {
    private val calls = mutableListOf<String>()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Keeps nothing, so no licence carries into the manager.
     */
    private val noStore = object : LicenseStore {
        override fun load(): LicenseInfo? = null
        override fun save(info: LicenseInfo) {}
        override fun clear() {}
    }

    /** A backend answering each path with [answers]' status and JSON, and 404 not_found elsewhere. */
    private fun backend(answers: Map<String, Pair<HttpStatusCode, String>> = emptyMap()) = HttpClient(MockEngine { req ->
        calls += "${req.url.encodedPath} ${(req.body as TextContent).text}"
        // Unlisted paths, such as /license/activate in the second test, get 404 not_found, which
        // the UI shows as the not-found message.
        val (code, json) = answers[req.url.encodedPath] ?: (HttpStatusCode.NotFound to """{"error":"not_found"}""")
        respond(json, code, headersOf(HttpHeaders.ContentType, "application/json"))
    }) { install(ContentNegotiation) { json(LicenseManager.json) } }

    /**
     * Each call gets its own auth file, so no sign-in persists between AuthManager instances.
     */
    private fun auth(backend: HttpClient, googleToken: String?) = AuthManager(
        DesktopAuthStore(File(createTempDirectory("key-test").toFile(), "auth.json")), backend, scope,
        object : GoogleAuthFlow {
            override suspend fun signIn(): String? = googleToken
            override fun isSupported() = true
        },
        baseUrl = "http://backend",
    )

    @Test
    fun refusedKeyStaysInTheFieldAndTheStatusSaysWhy() = runComposeUiTest {
        val backend = backend()
        val auth = auth(backend, googleToken = null)
        val licenses = LicenseManager(noStore, createJwtVerifier(), backend, scope, { auth.getIdToken() }, "http://backend")
        setContent { LicenseKeySection(licenses, auth) }

        onNode(hasSetTextAction()).performTextInput("ABCD-EFGH")
        onNodeWithText("Activate").performClick()
        // The check runs on Dispatchers.Default, off the UI thread, so the test waits up to five
        // seconds for the message.
        waitUntilAtLeastOneExists(hasText("This licence key was not found. Check it and try again."), 5_000)

        // Only the anonymous check went out, carrying the key as typed.
        assertEquals(listOf("""/license/check {"licenseKey":"ABCD-EFGH"}"""), calls)
        onNodeWithText("ABCD-EFGH").assertExists()
        // A refused key never asks for sign-in.
        onNodeWithText("Sign in with Google").assertDoesNotExist()
        assertEquals(LicenseState.Free, licenses.state.value)
    }

    @Test
    fun finishedSignInGoesOnToTheActivation() = runComposeUiTest {
        val backend = backend(
            mapOf(
                "/license/check" to (HttpStatusCode.OK to """{"status":"claimable","plan":"annual"}"""),
                "/auth/google" to (HttpStatusCode.OK to
                    """{"idToken":"app-1","refreshToken":"r-1","expiresIn":3600,"email":"a@b.c","uid":"u1"}"""),
            ),
        )
        val auth = auth(backend, googleToken = "google-token")
        val licenses = LicenseManager(noStore, createJwtVerifier(), backend, scope, { auth.getIdToken() }, "http://backend")
        setContent { LicenseKeySection(licenses, auth) }

        onNode(hasSetTextAction()).performTextInput("ABCD-EFGH")
        onNodeWithText("Activate").performClick()
        waitUntilAtLeastOneExists(hasText("Sign in with Google"), 5_000)
        onNodeWithText("Sign in with Google").performClick()
        // The activation is refused as the stand-in refuses it, and the refusal is shown.
        waitUntilAtLeastOneExists(hasText("This licence key was not found. Check it and try again."), 5_000)

        // The key is checked, sign-in exchanges the returned token at /auth/google, and the key is
        // checked again before activation is tried.
        assertEquals(
            listOf("/license/check", "/auth/google", "/license/check", "/license/activate"),
            calls.map { it.substringBefore(' ') },
        )
        assertEquals(LicenseState.Free, licenses.state.value)
    }
}
