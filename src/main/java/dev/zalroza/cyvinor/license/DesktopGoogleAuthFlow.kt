package dev.zalroza.cyvinor.license

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Google sign-in for desktop: the browser is sent to Google with PKCE, and Google redirects back
 * to a loopback server on 127.0.0.1, whose page then polls `/status` for what the app reports via
 * [publishCallbackStatus]. The endpoints and client id come from CYVINOR_GOOGLE_* environment
 * variables unless given.
 */
class DesktopGoogleAuthFlow(
    private val clientId: String = System.getenv("CYVINOR_GOOGLE_CLIENT_ID") ?: "",
    private val clientSecret: String? = System.getenv("CYVINOR_GOOGLE_CLIENT_SECRET"),
    private val authUrl: String = System.getenv("CYVINOR_GOOGLE_AUTH_URL")
        ?: "https://accounts.google.com/o/oauth2/v2/auth",
    private val tokenUrl: String = System.getenv("CYVINOR_GOOGLE_TOKEN_URL")
        ?: "https://oauth2.googleapis.com/token",
    // Opened as Compose's UriHandler opens the checkout page: with xdg-open where AWT can't browse.
    private val openBrowser: (String) -> Unit = { url ->
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            Runtime.getRuntime().exec(arrayOf("xdg-open", url))
        }
    },
    private val timeout: Duration = 5.minutes,
) : GoogleAuthFlow {
    // What the callback page's /status poll answers.
    @Volatile private var status = "pending"

    // The loopback server of the latest sign-in, and the timer that closes it; guarded by this.
    private var server: HttpServer? = null
    private var closeTimer: Timer? = null

    override fun isSupported(): Boolean = clientId.isNotEmpty()

    override suspend fun signIn(): String? = withContext(Dispatchers.IO) {
        if (!isSupported()) return@withContext null
        closeServer()
        status = "pending"
        val verifier = pkceCodeVerifier()
        val state = randomState()
        // Completed by the first /callback: the code, or null for an error or a wrong state.
        val code = CompletableDeferred<String?>()
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val redirectUri = "http://127.0.0.1:${srv.address.port}/callback"
        srv.createContext("/callback") { ex ->
            val params = parseQuery(ex.requestURI.rawQuery ?: "")
            val got = params["code"]?.takeIf { params["state"] == state && params["error"] == null }
            if (got == null) status = "signin_failed"
            code.complete(got)
            respond(ex, "text/html; charset=utf-8", pollingCallbackHtml())
        }
        srv.createContext("/status") { ex ->
            respond(ex, "application/json", JsonObject(mapOf("status" to JsonPrimitive(status))).toString())
        }
        srv.start()
        synchronized(this@DesktopGoogleAuthFlow) { server = srv }
        try {
            openBrowser(
                "$authUrl?client_id=${urlEncode(clientId)}&redirect_uri=${urlEncode(redirectUri)}" +
                    "&response_type=code&scope=${urlEncode("openid email profile")}" +
                    "&code_challenge=${pkceCodeChallenge(verifier)}&code_challenge_method=S256" +
                    "&state=${urlEncode(state)}"
            )
            val authCode = withTimeoutOrNull(timeout) { code.await() }
            val idToken = authCode?.let { exchangeCode(it, redirectUri, verifier) }
            if (idToken == null) status = "signin_failed"
            idToken
        } catch (e: CancellationException) {
            status = "signin_failed"
            throw e
        } catch (_: Exception) {
            // No browser, token endpoint unreachable and the like.
            status = "signin_failed"
            null
        } finally {
            // The page still polls /status for the app's outcome; close the server a while later.
            scheduleClose()
        }
    }

    override fun publishCallbackStatus(reason: String) {
        status = reason
        // Each status buys the page another while to read it.
        scheduleClose()
    }

    /** Trades the authorization code for Google's ID token; null unless the answer carries one. */
    private suspend fun exchangeCode(code: String, redirectUri: String, verifier: String): String? {
        val form = buildMap {
            put("grant_type", "authorization_code")
            put("code", code)
            put("redirect_uri", redirectUri)
            put("client_id", clientId)
            put("code_verifier", verifier)
            clientSecret?.let { put("client_secret", it) }
        }.entries.joinToString("&") { "${it.key}=${urlEncode(it.value)}" }
        val request = HttpRequest.newBuilder(URI(tokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        val resp = HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        if (resp.statusCode() !in 200..299) return null
        return runCatching {
            LicenseManager.json.parseToJsonElement(resp.body()).jsonObject["id_token"]?.jsonPrimitive?.content
        }.getOrNull()
    }

    private fun respond(ex: HttpExchange, contentType: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", contentType)
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Closes the current server [CLOSE_DELAY_MS] from now, unless a new sign-in replaced it. */
    private fun scheduleClose(): Unit = synchronized(this) {
        val srv = server ?: return
        closeTimer?.cancel()
        closeTimer = Timer(true).apply {
            schedule(CLOSE_DELAY_MS) {
                synchronized(this@DesktopGoogleAuthFlow) { if (server === srv) closeServer() }
            }
        }
    }

    private fun closeServer() = synchronized(this) {
        closeTimer?.cancel()
        closeTimer = null
        server?.stop(0)
        server = null
    }

    private companion object {
        // Long enough for the page's once-a-second poll to see a status.
        const val CLOSE_DELAY_MS = 30_000L
    }
}
