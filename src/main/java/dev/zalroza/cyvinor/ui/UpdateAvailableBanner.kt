/*
 * Shows a full-width banner announcing a newer version, a prompt dialog for that version, and an
 * install dialog that follows the updater's state. The banner's Update button, and every way out
 * of the prompt, record the version through the checker's dismissPrompt, and the prompt only shows
 * while the version is not in dismissedPrompts. Choosing Update opens UpdateInstallDialog. On
 * entry, and again on each retry, it calls downloadAndVerify if the updater is Idle or Failed, and
 * it calls installAndRestart once the state reaches ReadyToInstall. Every UpdateInstallState is
 * mapped to a title, a body, buttons and a rule for whether dismissing the dialog must be
 * confirmed.
 */
package dev.zalroza.cyvinor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import dev.zalroza.cyvinor.ui.icons.SystemUpdateAlt
import dev.zalroza.cyvinor.update.FailureReason
import dev.zalroza.cyvinor.update.UpdateChecker
import dev.zalroza.cyvinor.update.UpdateInstallState
import dev.zalroza.cyvinor.update.UpdateState
import dev.zalroza.cyvinor.update.Updater
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import cyvinor.composeapp.generated.resources.Res
import cyvinor.composeapp.generated.resources.action_cancel
import cyvinor.composeapp.generated.resources.action_cancel_download
import cyvinor.composeapp.generated.resources.action_close
import cyvinor.composeapp.generated.resources.action_keep_going
import cyvinor.composeapp.generated.resources.action_open_release
import cyvinor.composeapp.generated.resources.action_retry
import cyvinor.composeapp.generated.resources.action_skip
import cyvinor.composeapp.generated.resources.action_update
import cyvinor.composeapp.generated.resources.update_available
import cyvinor.composeapp.generated.resources.update_cancel_download_body
import cyvinor.composeapp.generated.resources.update_cancel_download_title
import cyvinor.composeapp.generated.resources.update_downloading_body
import cyvinor.composeapp.generated.resources.update_downloading_title
import cyvinor.composeapp.generated.resources.update_fail_download_failed
import cyvinor.composeapp.generated.resources.update_fail_signature
import cyvinor.composeapp.generated.resources.update_fail_spawn
import cyvinor.composeapp.generated.resources.update_fail_unsupported_platform
import cyvinor.composeapp.generated.resources.update_failed_install_unchanged
import cyvinor.composeapp.generated.resources.update_failed_title
import cyvinor.composeapp.generated.resources.update_failed_unsupported_followup
import cyvinor.composeapp.generated.resources.update_installing_body
import cyvinor.composeapp.generated.resources.update_installing_title
import cyvinor.composeapp.generated.resources.update_prompt_body
import cyvinor.composeapp.generated.resources.update_verifying_body
import cyvinor.composeapp.generated.resources.update_verifying_title

@Composable
fun UpdateAvailableBanner(
    state: UpdateState.Available,
    updater: Updater,
    checker: UpdateChecker,
) {
    // Decides whether the install dialog is shown. It is remembered only while this banner stays
    // in composition.
    var dialogOpen by remember { mutableStateOf(false) }
    val dismissed by checker.dismissedPrompts.collectAsState()
    // The prompt shows only when this version has not been dismissed and the install dialog is
    // closed. For example, if dismissed holds "2.1.0" and newVersion is "2.1.0", promptOpen is
    // false even when dialogOpen is false.
    val promptOpen = state.newVersion !in dismissed && !dialogOpen

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.SystemUpdateAlt,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringResource(Res.string.update_available, state.newVersion),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The version is dismissed before the dialog opens. Without that, promptOpen would
            // turn true again as soon as the install dialog closed and dialogOpen went back to
            // false.
            TextButton(onClick = {
                checker.dismissPrompt(state.newVersion)
                dialogOpen = true
            }) {
                Text(stringResource(Res.string.action_update))
            }
        }
    }

    if (promptOpen) {
        // Tapping outside, Skip and Update all call dismissPrompt, so no choice leaves the prompt
        // open for this version.
        AlertDialog(
            onDismissRequest = { checker.dismissPrompt(state.newVersion) },
            title = { Text(stringResource(Res.string.action_update)) },
            text = { Text(stringResource(Res.string.update_prompt_body, state.newVersion)) },
            confirmButton = {
                TextButton(onClick = {
                    checker.dismissPrompt(state.newVersion)
                    dialogOpen = true
                }) { Text(stringResource(Res.string.action_update)) }
            },
            dismissButton = {
                TextButton(onClick = { checker.dismissPrompt(state.newVersion) }) {
                    Text(stringResource(Res.string.action_skip))
                }
            },
        )
    }

    if (dialogOpen) {
        UpdateInstallDialog(
            available = state,
            updater = updater,
            onDismiss = {
                updater.reset()
                dialogOpen = false
            },
        )
    }
}

@Composable
private fun UpdateInstallDialog(
    available: UpdateState.Available,
    updater: Updater,
    onDismiss: () -> Unit,
) {
    val state by updater.state.collectAsState()
    val uriHandler = LocalUriHandler.current
    // This is the key of the download effect below. Retry increments it so that the effect runs
    // again.
    var attempt by remember { mutableStateOf(0) }

    // Runs on first composition and again each time attempt changes. It only starts a download
    // from Idle or Failed, so reopening the dialog while a run is in progress does not start a
    // second one.
    LaunchedEffect(attempt) {
        if (state is UpdateInstallState.Idle || state is UpdateInstallState.Failed) {
            updater.downloadAndVerify(
                downloadUrl = available.downloadUrl,
                newVersion = available.newVersion,
                sha256 = available.sha256,
            )
        }
    }

    // Keyed on the boolean, so the effect restarts only when the flag flips, not on every
    // recomposition. Verifying to ReadyToInstall flips false to true and installs. ReadyToInstall
    // to Installing flips it back, and the rerun does nothing because the check fails.
    LaunchedEffect(state is UpdateInstallState.ReadyToInstall) {
        if (state is UpdateInstallState.ReadyToInstall) {
            updater.installAndRestart()
        }
    }

    // While a download or verification is running, dismissing the dialog
    // asks for confirmation first.
    var confirmCancelOpen by remember { mutableStateOf(false) }
    // This only opens the confirmation dialog. Closing the install dialog happens from that
    // dialog's confirm button.
    val requestCancel = { confirmCancelOpen = true }

    // These five are declared without values, so Kotlin makes every branch of the when below
    // assign each of them. A new state branch must set all five.
    val title: String
    val body: @Composable () -> Unit
    val primaryButton: (@Composable () -> Unit)?
    val secondaryButton: (@Composable () -> Unit)?
    val canCancel: Boolean

    // The state is copied into a local so the branches can smart-cast it. The delegated property
    // itself cannot be smart-cast.
    when (val s = state) {
        is UpdateInstallState.Idle,
        is UpdateInstallState.Downloading,
        -> {
            // Idle has no progress and gives -1f, which selects the indeterminate bar. A
            // Downloading progress of 0.423 draws a determinate bar and shows "42%".
            val pct = (s as? UpdateInstallState.Downloading)?.progress ?: -1f
            title = stringResource(Res.string.update_downloading_title)
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(Res.string.update_downloading_body, available.newVersion),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (pct >= 0f) {
                        LinearProgressIndicator(
                            progress = { pct },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // toInt truncates, so a progress of 0.999 shows "99%".
                        Text("${(pct * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            primaryButton = null
            secondaryButton = {
                TextButton(onClick = requestCancel) { Text(stringResource(Res.string.action_cancel)) }
            }
            // In Idle a dismiss request goes straight to onDismiss without asking. The Cancel
            // button asks in both Idle and Downloading.
            canCancel = s is UpdateInstallState.Downloading
        }

        is UpdateInstallState.Verifying -> {
            title = stringResource(Res.string.update_verifying_title)
            body = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(stringResource(Res.string.update_verifying_body))
                }
            }
            primaryButton = null
            secondaryButton = {
                TextButton(onClick = requestCancel) { Text(stringResource(Res.string.action_cancel)) }
            }
            // Cancelling during verification always asks for confirmation first.
            canCancel = true
        }

        is UpdateInstallState.ReadyToInstall,
        is UpdateInstallState.Installing,
        -> {
            title = stringResource(Res.string.update_installing_title)
            body = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    Text(stringResource(Res.string.update_installing_body))
                }
            }
            // There are no buttons here, and canCancel is false, so a dismiss request in these
            // states goes straight to onDismiss.
            primaryButton = null
            secondaryButton = null
            canCancel = false
        }

        is UpdateInstallState.Failed -> {
            title = stringResource(Res.string.update_failed_title)
            // These three strings are resolved during this composition and captured by the body
            // lambda below.
            val reasonText = stringResource(failureStringKey(s.reason))
            val unchangedText = stringResource(Res.string.update_failed_install_unchanged)
            val unsupportedFollowup = stringResource(Res.string.update_failed_unsupported_followup)
            body = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(reasonText)
                    // For an unsupported platform the follow-up text replaces the detail. For
                    // other reasons, detail is shown only when it is non-null.
                    if (s.reason == FailureReason.UNSUPPORTED_PLATFORM) {
                        Text(unsupportedFollowup, style = MaterialTheme.typography.bodySmall)
                    } else if (s.detail != null) {
                        Text(
                            s.detail,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        unchangedText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
            }
            // For an unsupported platform the primary action opens downloadUrl through the URI
            // handler. For any other reason it is Retry, which resets the updater and then bumps
            // attempt so the download effect reruns and checks the state again.
            primaryButton = if (s.reason == FailureReason.UNSUPPORTED_PLATFORM) {
                {
                    TextButton(onClick = { uriHandler.openUri(available.downloadUrl) }) {
                        Text(stringResource(Res.string.action_open_release))
                    }
                }
            } else {
                {
                    TextButton(onClick = {
                        updater.reset()
                        attempt++
                    }) {
                        Text(stringResource(Res.string.action_retry))
                    }
                }
            }
            secondaryButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_close)) }
            }
            canCancel = false
        }
    }

    // confirmButton must have content, so a zero-size Spacer fills it when there is no primary
    // button. A null dismissButton leaves that slot empty.
    AlertDialog(
        onDismissRequest = if (canCancel) requestCancel else onDismiss,
        title = { Text(title) },
        text = body,
        confirmButton = {
            primaryButton?.invoke() ?: Spacer(Modifier.size(0.dp))
        },
        dismissButton = secondaryButton,
    )

    // The confirmation is drawn on top of the install dialog. Its confirm button closes itself and
    // then calls onDismiss, which resets the updater and hides everything. Keep going and
    // dismissing only close the confirmation.
    if (confirmCancelOpen) {
        AlertDialog(
            onDismissRequest = { confirmCancelOpen = false },
            title = { Text(stringResource(Res.string.update_cancel_download_title)) },
            text = { Text(stringResource(Res.string.update_cancel_download_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmCancelOpen = false
                    onDismiss()
                }) {
                    Text(stringResource(Res.string.action_cancel_download))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmCancelOpen = false }) {
                    Text(stringResource(Res.string.action_keep_going))
                }
            },
        )
    }
}

/**
 * The when is exhaustive over the enum and has no else branch, so adding a FailureReason stops
 * compilation until it is mapped here.
 */
private fun failureStringKey(reason: FailureReason): StringResource = when (reason) {
    FailureReason.UNSUPPORTED_PLATFORM -> Res.string.update_fail_unsupported_platform
    FailureReason.DOWNLOAD_FAILED -> Res.string.update_fail_download_failed
    FailureReason.SIGNATURE_VERIFICATION_FAILED -> Res.string.update_fail_signature
    FailureReason.SPAWN_FAILED -> Res.string.update_fail_spawn
}
