/*
 * Builds the desktop JwtVerifier from an Ed25519 key given as PEM or bare base64, and the license
 * HTTP client on the CIO engine.
 */
package dev.zalroza.cyvinor.license

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The key is parsed here, so a malformed key throws from this factory instead of making verify
 * return null.
 */
public fun createJwtVerifier(publicKeyPem: String = LICENSE_PUBLIC_KEY_PEM): JwtVerifier =
    JdkJwtVerifier(parseEd25519Public(publicKeyPem))

public fun createLicenseHttpClient(): HttpClient = LicenseManager.createHttpClient(CIO)

/**
 * Accepts either a PEM-wrapped blob:
 *   `-----BEGIN PUBLIC KEY-----\nMCow…\n-----END PUBLIC KEY-----`
 * or an unwrapped SPKI DER base64 string.
 */
private fun parseEd25519Public(pem: String): PublicKey {
    val stripped = pem
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace(Regex("\\s"), "")
    // Decodes with the standard base64 alphabet, not base64url, after the armor lines and all
    // whitespace are stripped.
    val der = Base64.getDecoder().decode(stripped)
    val spec = X509EncodedKeySpec(der)
    return KeyFactory.getInstance("Ed25519").generatePublic(spec)
}
