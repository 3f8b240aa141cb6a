/*
 * Supplies the desktop GoogleAuthFlow factory and the pieces a browser sign-in round trip needs: a
 * PKCE verifier and its challenge, a random state token, a parser for callback query strings and
 * an HTML callback page. The challenge is derived from the verifier, so both must come from the
 * same pkceCodeVerifier call. The callback page fetches `/status` once per second and expects JSON
 * with a `status` field. It stops polling once the status is one of its final keys. An unknown
 * status is shown as "Couldn't activate" with its underscores replaced by spaces.
 */
package dev.zalroza.cyvinor.license

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Each call builds a new DesktopGoogleAuthFlow; no instance is shared between calls.
 */
public fun createGoogleAuthFlow(): GoogleAuthFlow = DesktopGoogleAuthFlow()

/**
 * Splits on `&`, drops pairs that have no `=`, and URL-decodes only the value, not the key. For
 * example, `code=a%2Fb&x` yields {code=a/b}. On duplicate keys, toMap keeps the last value.
 */
internal fun parseQuery(raw: String): Map<String, String> {
    if (raw.isEmpty()) return emptyMap()
    return raw
        .split("&")
        .mapNotNull { pair ->
            val idx = pair.indexOf('=')
            if (idx < 0) null else {
                val key = pair.substring(0, idx)
                // URLDecoder also turns `+` into a space and throws on a malformed `%` escape,
                // which aborts the whole parse.
                val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                key to value
            }
        }
        .toMap()
}

/**
 * 32 random bytes encode to a 43-character base64url string without padding, made only of ASCII
 * URL-safe characters.
 */
internal fun pkceCodeVerifier(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

internal fun pkceCodeChallenge(verifier: String): String {
    // The verifier is base64url text, so its US_ASCII bytes are lossless. The 32-byte SHA-256
    // digest again encodes to 43 base64url characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

/** Random URL-safe state token. */
internal fun randomState(): String {
    // 16 bytes give a 22-character token. A fresh SecureRandom is created on every call.
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/** URL-encode as UTF-8. */
internal fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Callback page that polls `/status` and shows the current sign-in result. */
internal fun pollingCallbackHtml(): String =
    """
    <!doctype html>
    <html><head><meta charset="utf-8"><title>CyviNor</title>
    <style>
      body { font: 16px/1.5 -apple-system, Segoe UI, sans-serif; max-width: 480px; margin: 80px auto; padding: 0 20px; color: #222; }
      h1 { font-weight: 600; font-size: 24px; margin: 0 0 12px; }
      p { color: #555; margin: 0 0 12px; }
      .ok    { color: #2a7e3b; }
      .err   { color: #b3261e; }
      .muted { color: #888; font-size: 14px; }
    </style>
    </head><body>
      <h1 id="title">Signing you in…</h1>
      <p id="body">Please wait while we complete your authentication.</p>
      <p class="muted" id="hint">You can close this tab once it shows a final result.</p>
    <script>
      const STRINGS = {
        pending: { t: "Signing you in…", b: "Please wait while we complete your authentication.", cls: "" },
        signin_failed: { t: "Sign-in failed", b: "Return to the app and try again.", cls: "err" },
        authenticated_pending_activation: { t: "Authenticated", b: "Almost done — finishing licence activation in the app…", cls: "" },
        activated: { t: "All set!", b: "Your licence is activated. You can close this tab.", cls: "ok" },
        email_not_verified: { t: "Verify your email", b: "Check your inbox for the verification link, then return to the app.", cls: "err" },
        claimed_by_another_account: { t: "Licence already in use", b: "This licence key is bound to a different account. Sign in with that account in the app, or use a different key.", cls: "err" },
        not_found: { t: "Licence not found", b: "Check the licence key in the app and try again.", cls: "err" },
        cancelled: { t: "Subscription cancelled", b: "This licence has been cancelled. Use a different key.", cls: "err" },
      };
      let stopped = false;
      const FINAL = new Set(["activated", "claimed_by_another_account", "signin_failed", "email_not_verified", "not_found", "cancelled"]);
      async function poll() {
        if (stopped) return;
        try {
          const r = await fetch('/status', { cache: 'no-store' });
          const j = await r.json();
          const status = j.status || 'pending';
          const s = STRINGS[status] || { t: "Couldn't activate", b: status.replace(/_/g, ' '), cls: "err" };
          document.getElementById('title').textContent = s.t;
          document.getElementById('body').textContent = s.b;
          document.body.className = s.cls;
          if (FINAL.has(status)) { stopped = true; return; }
        } catch (e) { /* keep polling */ }
        setTimeout(poll, 1000);
      }
      poll();
    </script>
    </body></html>
    """.trimIndent()
