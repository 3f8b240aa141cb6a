package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Body of POST /auth/refresh. Not [RefreshRequest], which carries a licence token.
 */
@Serializable internal data class AuthRefreshRequest(val refreshToken: String)
