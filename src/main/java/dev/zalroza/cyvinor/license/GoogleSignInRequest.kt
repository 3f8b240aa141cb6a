package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Body of POST /auth/google: the ID token Google issued to the desktop sign-in flow.
 */
@Serializable internal data class GoogleSignInRequest(val idToken: String)
