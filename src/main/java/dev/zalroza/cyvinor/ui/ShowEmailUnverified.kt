package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState

/** Shows the "verify your email" state and hides the auth form.
 *  No sign-out here. */
internal suspend fun showEmailUnverified(
    status: MutableState<String?>,
    emailUnverified: MutableState<Boolean>,
    resendStatus: MutableState<String?>,
    onShowAuthFormChange: (Boolean) -> Unit,
) {
    status.value = friendlyError("email_not_verified")
    emailUnverified.value = true
    // Clears any earlier "sent" notice, so a later resend starts from a blank status.
    resendStatus.value = null
    onShowAuthFormChange(false)
}
