package dev.zalroza.cyvinor.license

import kotlinx.serialization.Serializable

/**
 * Resposta de licença recebida do backend. Os campos `currentPeriodEnd`,
 * `trialEnd` e `cancelAtPeriodEnd` são opcionais e assumem valores padrão
 * quando ausentes.
 */
@Serializable
data class LicenseResponse(
    val token: String,
    val plan: Plan,
    val status: String,
    val email: String,
    val expiresAt: Long,
    val currentPeriodEnd: Long? = null,
    val trialEnd: Long? = null,
    val cancelAtPeriodEnd: Boolean = false,
)
