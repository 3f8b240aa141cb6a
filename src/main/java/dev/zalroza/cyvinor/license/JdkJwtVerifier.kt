/*
 * Checks a compact JWT against an Ed25519 public key and turns its payload into VerifiedClaims.
 * The signature is verified over the encoded header and payload before the payload is parsed at
 * all. Then the issuer, the audience and the required claims are checked. Any failed check or
 * thrown exception yields null.
 */
package dev.zalroza.cyvinor.license

import java.security.PublicKey
import java.security.Signature
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.jsonObject

internal class JdkJwtVerifier(private val publicKey: PublicKey) : JwtVerifier {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val urlDecoder = Base64.getUrlDecoder()

    /**
     * runCatching is inline, so each `return null` inside the block returns from verify itself.
     * Exceptions, such as bad base64, malformed JSON or a non-numeric exp, become null through
     * getOrNull.
     */
    override fun verify(token: String): VerifiedClaims? = runCatching {
        val parts = token.split('.')
        if (parts.size != 3) return null

        val (headerB64, payloadB64, sigB64) = Triple(parts[0], parts[1], parts[2])
        // The signed input is the ASCII text of the first two segments joined by a dot, not their
        // decoded bytes.
        val signed = "$headerB64.$payloadB64".toByteArray(Charsets.US_ASCII)
        val signature = urlDecoder.decode(padBase64(sigB64))

        val sig = Signature.getInstance("Ed25519").apply {
            initVerify(publicKey)
            update(signed)
        }
        if (!sig.verify(signature)) return null

        val payloadJson = String(urlDecoder.decode(padBase64(payloadB64)), Charsets.UTF_8)
        val payload = json.parseToJsonElement(payloadJson).jsonObject

        if ((payload["iss"] as? JsonPrimitive)?.contentOrNull != "cyvinor") return null

        // aud may be a single string or an array. It passes only if it equals, or contains,
        // cyvinor-desktop.
        val aud = when (val audEl = payload["aud"]) {
            is JsonPrimitive -> audEl.contentOrNull == "cyvinor-desktop"
            is JsonArray -> audEl.any { (it as? JsonPrimitive)?.contentOrNull == "cyvinor-desktop" }
            else -> false
        }
        if (!aud) return null

        VerifiedClaims(
            licenseKey = (payload["sub"] as? JsonPrimitive)?.contentOrNull ?: return null,
            email = (payload["email"] as? JsonPrimitive)?.contentOrNull ?: return null,
            plan = (payload["plan"] as? JsonPrimitive)?.contentOrNull
                ?.lowercase().let {
                    // A missing plan arrives here as null and falls to else, so an absent or
                    // unknown plan rejects the whole token.
                    when (it) {
                        "monthly" -> Plan.Monthly
                        "annual" -> Plan.Annual
                        "lifetime" -> Plan.Lifetime
                        else -> return null
                    }
                },
            expiresAt = (payload["exp"] as? JsonPrimitive)?.long ?: return null,
        )
    }.getOrNull()

    /** Restores the `=` padding stripped from base64url JWT segments. */
    private fun padBase64(s: String): String {
        // For example, an Ed25519 signature is 64 bytes, or 86 characters; 86 % 4 = 2, so `==` is
        // appended. A remainder of 1 is left unchanged, the decoder then throws, and verify
        // returns null.
        val pad = s.length % 4
        return when (pad) {
            2 -> s + "=="
            3 -> s + "="
            else -> s
        }
    }
}
