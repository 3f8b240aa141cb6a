/*
 * Serializable record of refresh token, ID token with Long expiry, email and uid.
 */
package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

@Serializable
data class AuthCredentials(
    val refreshToken: String,
    val idToken: String,
    val idTokenExpiresAt: Long,
    val email: String,
    val uid: String,
)
