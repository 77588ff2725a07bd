/*
 * Renders the gamepad mapping settings screen. Three sliders write the repeat interval, repeat
 * delay and stick deadzone back through vm.updateSettings, followed by one row per bindable
 * gamepad code showing its assigned Samsung key, then a reset button. Tapping a row stores its
 * code in editing, which opens a dialog listing SamsungKeys.choices; picking a choice calls
 * vm.setMapping and closes the dialog. Every displayed value is read from the ui snapshot, so
 * edits appear only after the caller passes in an updated RemoteUi.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.GamepadMap
import com.prinono.samsungtvremote.core.SamsungKeys

@Composable
fun MappingScreen(vm: RemoteViewModel, ui: RemoteUi) {
    // Gamepad code whose binding is being edited, or -1 when no dialog is shown
    var editing by remember { mutableIntStateOf(-1) }
    ScreenScaffold(title = "Button mapping", onBack = { vm.back() }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Text(
                "Held buttons repeat as arrow, Enter, and Back keys. A tap is one step. " +
                    "The left stick uses the D-pad mapping.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("Repeat every ${ui.settings.repeatIntervalMs} ms", Modifier.padding(top = 16.dp), color = MaterialTheme.colorScheme.onBackground)
            // Each slider callback copies the whole settings object with one field replaced.
            // toLong truncates the float, so dragging to 87.9 stores 87 ms.
            Slider(ui.settings.repeatIntervalMs.toFloat(),
                { vm.updateSettings(ui.settings.copy(repeatIntervalMs = it.toLong())) }, valueRange = 40f..200f)
            Text("Delay before repeat: ${ui.settings.repeatDelayMs} ms", color = MaterialTheme.colorScheme.onBackground)
            // The delay before repeating is bounded to 80..500 ms, separately from the 40..200 ms
            // range of the interval between repeats.
            Slider(ui.settings.repeatDelayMs.toFloat(),
                { vm.updateSettings(ui.settings.copy(repeatDelayMs = it.toLong())) }, valueRange = 80f..500f)
            Text(
                "Stick deadzone: ${"%.2f".format(ui.settings.stickDeadzone)}",
                color = MaterialTheme.colorScheme.onBackground,
            )
            Slider(ui.settings.stickDeadzone,
                { vm.updateSettings(ui.settings.copy(stickDeadzone = it)) }, valueRange = 0.15f..0.8f)

            GamepadMap.bindable.forEach { code ->
                val assigned = ui.mapping[code] ?: GamepadMap.defaults().getValue(code)
                Row(
                    Modifier.fillMaxWidth().clickable { editing = code }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(GamepadMap.label(code), Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground)
                    Text(SamsungKeys.labelOf(assigned), color = MaterialTheme.colorScheme.primary)
                }
            }
            // Only the reset is requested here; the rows change once ui.mapping is updated.
            OutlinedButton(
                onClick = { vm.resetMapping() },
                modifier = Modifier.padding(vertical = 12.dp),
            ) { Text("Reset to defaults") }
        }
    }
    // -1 is the closed sentinel, so this only works for non-negative gamepad codes.
    if (editing >= 0) {
        AlertDialog(
            onDismissRequest = { editing = -1 },
            confirmButton = { TextButton(onClick = { editing = -1 }) { Text("Cancel") } },
            title = { Text(GamepadMap.label(editing)) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // Each choice destructures into a label and a key code. Selecting one saves
                    // the key for the edited gamepad code, then resets editing so the dialog
                    // closes.
                    SamsungKeys.choices.forEach { (label, code) ->
                        Text(
                            label,
                            Modifier.fillMaxWidth()
                                .clickable { vm.setMapping(editing, code); editing = -1 }
                                .padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }
}
