package dev.zalroza.cyvinor.ui

/** Turns a reason code from the licence or sign-in code into a sentence for the status line. */
fun friendlyError(reason: String): String = when {
    reason == "auth_required" -> "Please sign in to activate your licence."
    reason == "email_not_verified" -> "Please verify your e-mail address, then try again."
    reason == "claimed_by_another_account" -> "This licence key is already used by another account."
    reason == "not_found" -> "This licence key was not found. Check it and try again."
    reason == "invalid_format" -> "This doesn't look like a licence key. Check it and try again."
    reason == "cancelled" -> "This licence has been cancelled."
    reason == "invalid_signature" -> "The licence server's answer could not be verified."
    reason == "no_active_license" -> "There is no active licence on this device."
    reason.startsWith("network_error") -> "Couldn't reach the licence server. Check your connection and try again."
    // "unknown_503" and a bare "503" both end up here with their status code.
    else -> "Something went wrong (${reason.removePrefix("unknown_")}). Please try again."
}
