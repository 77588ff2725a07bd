/*
 * Builds the scrollable settings column from one RemoteUi snapshot and sends every change back to
 * RemoteViewModel; the function keeps no state of its own. Toggles and sliders pass a copied
 * settings object or call a per-TV setter, and the new value shows up on screen when the next
 * RemoteUi arrives. The photo and camera buttons only start the launchers passed in, so their
 * results are handled wherever those launchers were registered. The Rename, Set MAC and Forget
 * buttons only write the TV into the caller's MutableState holders, which the caller reads to
 * decide what to show.
 */
package com.prinono.samsungtvremote.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.SavedTv

/**
 * Settings content: toggles, the home bar, a custom remote background,
 * updates and saved TVs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SettingsScreenContent(
    ui: RemoteUi,
    model: RemoteViewModel,
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    cameraUri: MutableState<Uri?>,
    rename: MutableState<SavedTv?>,
    macFor: MutableState<SavedTv?>,
    forget: MutableState<SavedTv?>,
) {
    // Scrolling is needed because the saved TV list below has no upper bound and can push the
    // content past the screen height.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        // Each toggle copies the whole current settings object and changes one field, so the other
        // settings keep their values from this composition.
        ToggleRow("Haptic feedback", "Vibrate the phone when you press a remote or game button.",
            ui.settings.haptics) { model.updateSettings(ui.settings.copy(haptics = it)) }
        ToggleRow("Keep screen on in game mode", "Leave the screen awake while the game pad is open.",
            ui.settings.keepScreenOnInGame) { model.updateSettings(ui.settings.copy(keepScreenOnInGame = it)) }
        ToggleRow("Dark theme", "Dark background and light text. Turn off for a light screen.",
            ui.settings.darkTheme) { model.updateSettings(ui.settings.copy(darkTheme = it)) }
        ToggleRow("Press Enter after voice",
            "After speech is recognized, also press Enter on the TV.",
            ui.settings.voicePressEnter) { model.updateSettings(ui.settings.copy(voicePressEnter = it)) }

        Text("Home bar", color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        Text("App tiles press Home, then the arrows you taught for this TV, then Enter. " +
            "Each TV keeps its own path. Re-teach an app if you rearrange Home.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // The Home bar controls belong to one TV, so they are replaced by a hint whenever no TV is
        // active.
        if (ui.active == null) {
            Text("Connect to a TV to change this.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp))
        } else {
            ToggleRow(
                "Always use Home bar",
                "On until this TV acknowledges a direct launch. Leave it on when direct launch does nothing.",
                ui.alwaysUseHomeBar,
            ) { model.setAlwaysUseHomeBar(it) }
            Text("Key delay ${ui.homeBarDelayMs} ms", color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = 4.dp))
            Text("Time between arrows. Raise it if a slower TV skips icons.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // The slider is continuous, and onValueChange fires on every drag step, so
            // setHomeBarDelay is called many times per drag; toLong truncates, for example 137.8
            // becomes 137 ms.
            Slider(
                value = ui.homeBarDelayMs.toFloat(),
                onValueChange = { model.setHomeBarDelay(it.toLong()) },
                valueRange = 80f..500f,
            )
            // Milliseconds are shown as seconds with one decimal, for example 2000 ms shows as 2.0
            // s.
            Text("Home wait ${"%.1f".format(ui.homeSettleMs / 1000f)} s",
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = 4.dp))
            Text("How long to wait after Home before the taught keys. Most sets need 1.5 to 2 seconds.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            // The range runs from 1000 to 3000 ms, so the label above reads between 1.0 and 3.0 s;
            // the float value is truncated to whole milliseconds as it is for the key delay.
            Slider(
                value = ui.homeSettleMs.toFloat(),
                onValueChange = { model.setHomeSettle(it.toLong()) },
                valueRange = 1000f..3000f,
            )
        }

        Text("Remote background", color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        Text("Pick a photo from this phone. It stays on the device and sits behind the remote, " +
            "dimmed so the buttons stay readable.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        FlowRow(modifier = Modifier.padding(top = 4.dp)) {
            SettingsPhotoButtons(pickPhoto, context, takePhoto, cameraPermission, ui, model, cameraUri)
        }
        // Dim and blur are adjustable only while a background exists; weight(1f) on both columns
        // splits the row width equally.
        if (ui.hasBackground) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    // backgroundDim is a fraction shown as a whole percent, so the range limits
                    // 0.15 and 0.92 read as 15% and 92%.
                    Text("Dim ${"%.0f".format(ui.settings.backgroundDim * 100)}%",
                        color = MaterialTheme.colorScheme.onBackground)
                    Slider(
                        value = ui.settings.backgroundDim,
                        onValueChange = {
                            model.updateSettings(ui.settings.copy(backgroundDim = it))
                        },
                        valueRange = 0.15f..0.92f,
                    )
                }
                Column(Modifier.weight(1f)) {
                    // Blur is shown rounded to a whole number within its 0 to 24 range, for
                    // example 12.6 shows as 13.
                    Text("Blur ${"%.0f".format(ui.settings.backgroundBlur)}",
                        color = MaterialTheme.colorScheme.onBackground)
                    Slider(
                        value = ui.settings.backgroundBlur,
                        onValueChange = {
                            model.updateSettings(ui.settings.copy(backgroundBlur = it))
                        },
                        valueRange = 0f..24f,
                    )
                }
            }
        }

        Text("Updates", color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        // The version label is read from the model each time this section recomposes.
        Text("Installed version ${model.versionLabel()}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // An update check happens here only when the button is tapped.
        TextButton(onClick = { model.checkForUpdate(true) }) { Text("Check for updates now") }

        Text("Saved TVs", color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
        // With no saved TVs the forEach below draws nothing, so this hint is the only content
        // between the heading and the note.
        if (ui.saved.isEmpty()) {
            Text("None yet. Connect from the first screen and the TV is remembered on this phone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        ui.saved.forEach { tv ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(tv.name, color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops any missing host, model or MAC, and only the MAC gets a
                // prefix, so host h, no model and MAC m give "h · MAC m"; when all three are null
                // the line is empty.
                val detail = listOfNotNull(tv.host, tv.model, tv.mac?.let { "MAC $it" })
                    .joinToString(" \u00b7 ")
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                FlowRow(modifier = Modifier.padding(top = 6.dp)) {
                    // Connect and Wake act at once, while the other three buttons only set a holder,
                    // so if several taps happen before the caller reacts, the last TV set wins.
                    SettingsRowButtons(model, tv, rename, macFor, forget)
                }
            }
        }
        // This note comes from a string resource instead of a literal and is shown after the list
        // whether or not any TV is saved.
        Text(stringResource(R.string.wol_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp))

        // The extra bottom padding leaves space under the last line when the column is scrolled to
        // the end.
        Text("Nothing here phones home. TVs, tokens, and the controller map stay on this phone.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp))
    }
}

/** A title and a one-line hint beside a switch that reports each change through [onChange]. */
@Composable
private fun ToggleRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground)
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
