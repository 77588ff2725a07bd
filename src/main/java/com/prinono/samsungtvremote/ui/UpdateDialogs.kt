/*
 * Shows at most one update dialog, chosen from the current RemoteUi state, and sends every button
 * press to a RemoteViewModel callback. Download progress comes first, then the install-permission
 * prompt, then the version offer.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel

/**
 * In-app update flow dialogs: the "install unknown apps" permission prompt, the new-version offer
 * (with release notes), and the download-progress indicator.
 */
@Composable
internal fun UpdateDialogs(vm: RemoteViewModel, ui: RemoteUi) {
    // Copying into locals lets the null checks below smart-cast progress and offer to non-null
    // inside the dialog lambdas.
    val progress = ui.updateProgress
    val offer = ui.updateOffer
    // Branch order sets priority: if progress and offer are both set, only the progress dialog
    // shows.
    when {
        // Empty callbacks mean the progress dialog has no buttons and ignores back presses and
        // outside taps until the state clears progress.
        progress != null -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Updating") },
            text = {
                if (progress < 0f) {
                    // A negative progress value shows an indeterminate bar with no fraction.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    // Clamping keeps out-of-range values in bounds: 1.2 draws as a full bar and
                    // 0.0 as empty.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
        // Both dismissing and "Not now" call dismissUpdate, so only "Allow" leads to the install
        // settings.
        ui.updateNeedsPermission -> AlertDialog(
            onDismissRequest = vm::dismissUpdate,
            confirmButton = { TextButton(onClick = vm::openInstallSettings) { Text("Allow") } },
            dismissButton = { TextButton(onClick = vm::dismissUpdate) { Text("Not now") } },
            title = { Text("Allow Installs From This Source") },
            text = {
                Text(
                    "Samsung Remote needs permission to install update packages downloaded " +
                        "from GitHub. Enable “Allow from this source”, return here, and updates " +
                        "will download in-app.",
                )
            },
        )
        offer != null -> AlertDialog(
            onDismissRequest = vm::dismissUpdate,
            confirmButton = { TextButton(onClick = vm::startUpdateDownload) { Text("Update") } },
            dismissButton = { TextButton(onClick = vm::dismissUpdate) { Text("Later") } },
            title = { Text("Update available") },
            text = {
                val notesText = buildString {
                    append("Version ").append(offer.versionName)
                    // Blank notes are skipped, so the text is just "Version 2.1" with no trailing
                    // blank lines.
                    if (offer.notes.isNotBlank()) append("\n\n").append(offer.notes)
                }
                Text(notesText, modifier = Modifier.verticalScroll(rememberScrollState()), color = MaterialTheme.colorScheme.onSurfaceVariant)
            },
        )
    }
}
