/*
 * Drives licence activation from the UI. The Activate button runs activateWithCheck in a coroutine
 * tied to the composition, and that helper writes the shared busy, status, e-mail-unverified and
 * resend states and can open the sign-in form. A Google sign-in started from that form continues
 * into the same activation on success, or reports its failure in the status line. The signed-in
 * row and the resend prompt follow the auth manager's state flow.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.google_logo
import dev.zalroza.cyvinor.license.AuthManager
import dev.zalroza.cyvinor.license.AuthResult
import dev.zalroza.cyvinor.license.AuthState
import dev.zalroza.cyvinor.license.LicenseManager
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/**
 * The licence key field with Activate and its status line; when activation asks for sign-in, the
 * sign-in form, and the e-mail-unverified state with Resend.
 */
@Composable
internal fun LicenseKeySection(licenseManager: LicenseManager, authManager: AuthManager) {
    // Coroutines launched here are cancelled when the section leaves the composition. That also
    // cancels a running sign-in, and AuthManager then restores its stored state.
    val scope = rememberCoroutineScope()
    val authState = authManager.state.collectAsState()
    // These are passed as State objects, not values, so activateWithCheck and showEmailUnverified
    // can write them and the UI recomposes.
    val keyInput = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val emailUnverified = remember { mutableStateOf(false) }
    val resendStatus = remember { mutableStateOf<String?>(null) }
    // This is a delegated var, so the helpers receive a setter lambda for it instead of the state
    // itself.
    var showAuthForm by remember { mutableStateOf(false) }
    // The step after sign-in reads the manager's current state, which the collected copy may not hold yet.
    val currentAuthState = remember(authManager) {
        object : State<AuthState> {
            override val value: AuthState get() = authManager.state.value
        }
    }
    // The Activate button and the retry after a successful sign-in share this routine, so both
    // write the same status and flags.
    val activate: suspend () -> Unit = {
        activateWithCheck(
            licenseManager, { showAuthForm = it }, authManager, busy, status, emailUnverified, resendStatus,
            keyInput, currentAuthState,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Have a licence key?", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = keyInput.value,
                onValueChange = { keyInput.value = it },
                label = { Text("Licence key") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The button is disabled while busy is true, so repeat clicks wait for the running
            // activation.
            Button(onClick = { scope.launch { activate() } }, enabled = !busy.value) { Text("Activate") }
        }
        status.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // SignedIn wins over the sign-in form; Working and SignedOut both fall through to
        // showAuthForm.
        val signedIn = authState.value as? AuthState.SignedIn
        if (signedIn != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Signed in as ${signedIn.email}")
                TextButton(onClick = { authManager.signOut() }) { Text("Sign out") }
            }
        } else if (showAuthForm) {
            Text("Sign in to activate this key.")
            // When the flow is unsupported, signInWithGoogle would only return the "unsupported"
            // failure, so a note replaces the button.
            if (authManager.googleAuthFlow.isSupported()) {
                // signInWithGoogle sets Working while the browser flow runs, so the button stays
                // disabled and relabelled until that call returns.
                val working = authState.value == AuthState.Working
                OutlinedButton(
                    enabled = !working,
                    onClick = {
                        scope.launch {
                            when (val result = authManager.signInWithGoogle()) {
                                // Signed in: go on with the activation that asked for it.
                                AuthResult.Success -> activate()
                                is AuthResult.Failure -> if (result.reason == "email_not_verified") {
                                    // An unverified e-mail gets its own prompt with Resend,
                                    // instead of a sentence in the status line.
                                    showEmailUnverified(status, emailUnverified, resendStatus) { showAuthForm = it }
                                } else {
                                    // friendlyError reads "cancelled" as a cancelled licence; from
                                    // sign-in it means the browser gave no Google token.
                                    status.value = if (result.reason == "cancelled") {
                                        "Sign-in was cancelled or didn't finish. Please try again."
                                    } else {
                                        "Sign-in failed. ${friendlyError(result.reason)}"
                                    }
                                }
                            }
                        }
                    },
                ) {
                    Image(painterResource(Res.drawable.google_logo), contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(if (working) "Finish signing in in your browser…" else "Sign in with Google")
                }
            } else {
                Text("Sign-in isn't available in this build.")
            }
        }
        if (emailUnverified.value) {
            Text("Open the link in the verification e-mail, then activate again.")
            // Resend appears only while signed in, because the request needs the account's e-mail.
            if (signedIn != null) {
                TextButton(
                    onClick = {
                        scope.launch {
                            resendVerificationEmail(signedIn.email, authManager, "Verification e-mail sent.", resendStatus)
                        }
                    },
                ) { Text("Resend verification e-mail") }
            }
            // resendVerificationEmail receives this state along with the success text to use, and
            // its outcome is shown here.
            resendStatus.value?.let { Text(it) }
        }
    }
}
