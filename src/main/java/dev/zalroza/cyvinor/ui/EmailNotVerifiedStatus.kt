/*
 * Turns the "email_not_verified" code into a friendly message and puts it in the shared status.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.runtime.MutableState

suspend fun emailNotVerifiedStatus(status: MutableState<String?>) {
    status.value = friendlyError("email_not_verified")
}
