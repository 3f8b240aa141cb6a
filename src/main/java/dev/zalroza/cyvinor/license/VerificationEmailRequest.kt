package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Body of POST /auth/send-verification.
 */
@Serializable internal data class VerificationEmailRequest(val email: String)
