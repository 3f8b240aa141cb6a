package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState
import dev.zalroza.cyvinor.license.AuthManager

internal suspend fun resendVerificationEmail(
    currentEmail: String?,
    authManager: AuthManager,
    verifySentLabel: String,
    resendStatus: MutableState<String?>,
) {
    // Without an email there is nothing to send. If sending fails, resendStatus keeps its earlier
    // value.
    val email = currentEmail ?: return
    if (authManager.sendVerificationEmail(email)) {
        resendStatus.value = verifySentLabel
    }
}

/**
 * Sends a verification e-mail to [verifyEmail]. Sets [resendStatus] to
 * [verifySentLabel] only when it was sent; otherwise the status is left unchanged.
 */
internal suspend fun resendVerificationEmail(
    authManager: AuthManager,
    verifyEmail: String,
    verifySentLabel: String,
    resendStatus: MutableState<String?>,
) {
    // A false result sets no error message, so the failure is silent here.
    val sent = authManager.sendVerificationEmail(verifyEmail)
    if (sent) {
        resendStatus.value = verifySentLabel
    }
}
