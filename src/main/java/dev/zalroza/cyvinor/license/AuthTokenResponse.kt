package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Answer of /auth/google and /auth/refresh. expiresIn is in seconds from now. A refresh answer
 * may leave out refreshToken (the old one stays valid), email and uid (they don't change).
 */
@Serializable
internal data class AuthTokenResponse(
    val idToken: String,
    val expiresIn: Long,
    val refreshToken: String? = null,
    val email: String? = null,
    val uid: String? = null,
)
