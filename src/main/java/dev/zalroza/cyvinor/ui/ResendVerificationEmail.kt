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
