/*
 * Builds the main remote-control screen in Jetpack Compose, where every button turns a press into
 * a call on RemoteViewModel. Most buttons call click with a Samsung key name; held keys call a
 * padDown/padUp pair instead. RemoteScreen keeps its own UI state (the open bottom sheet, the
 * keyboard draft, and whether voice capture is running) and reads connection status and settings
 * from the RemoteUi passed in on each recomposition. Voice input passes a microphone permission
 * check before VoiceInput.start runs; the spoken text goes to the model, and a callback clears the
 * flag that shows the listening dialog. The bottom sheet and the dialog are composed after the
 * backdrop, so they appear above the main layout.
 */
package com.prinono.samsungtvremote.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.SamsungKeys
import com.prinono.samsungtvremote.voice.VoiceInput
import kotlin.math.abs

/**
 * Root screen composable. It reads RemoteUi for connection and settings, forwards every action to
 * model, and owns only transient UI state in remember slots. Those slots are lost if the
 * composable leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteScreen(model: RemoteViewModel, ui: RemoteUi) {
    val context = LocalContext.current
    // One VoiceInput is kept across recompositions. The DisposableEffect keyed on Unit runs its
    // onDispose once, when RemoteScreen leaves composition, so any recognition still running is
    // stopped then.
    val voice = remember { VoiceInput(context) }
    DisposableEffect(Unit) { onDispose { voice.stop() } }

    // Null means no sheet is shown. Setting Keyboard or Numbers makes the ModalBottomSheet block
    // below appear, and dismissing the sheet sets this back to null.
    val sheet = remember { mutableStateOf<RemoteSheet?>(null) }
    // True shows the touch pad in place of the directional pad.
    val touch = remember { mutableStateOf(false) }
    val listening = remember { mutableStateOf(false) }
    // The draft is held here rather than inside KeyboardSheet, so typed text survives the sheet
    // being closed and reopened. Sending does not clear it; only the Clear button does.
    val draft = remember { mutableStateOf("") }
    // Recomputed on every recomposition, so every button's dimmed state follows ui.connected with
    // no extra state to keep in sync.
    val dimmed = !ui.connected
    val haptics = ui.settings.haptics

    // Starts recognition only when the permission is already granted; otherwise it returns
    // silently. onMic is the entry point that asks for permission, and the launcher callback calls
    // this again once permission is granted.
    fun beginVoice() {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // When no recognizer is available, the user gets a message and the listening flag is never
        // set, so the dialog does not flash open.
        if (!voice.available()) {
            model.message("Speech recognition isn't available on this phone. Type the text instead.")
            return
        }
        // The setting is read once into a local, so the result callback keeps the value from the
        // moment listening started even if the checkbox changes before the text arrives.
        val pressEnter = ui.settings.voicePressEnter
        // The flag is set before start so the listening dialog shows at once. The lambdas passed
        // below forward the spoken text to sendText, pass any message string to model.message, and
        // clear the flag again.
        listening.value = true
        voice.start(
            { spoken -> model.sendText(spoken, pressEnter) },
            { model.message(it) },
            { listening.value = false },
        )
    }

    // The launcher is registered during composition, as Compose requires for activity-result
    // launchers, and not inside onMic. A grant continues straight into beginVoice; a denial only
    // shows a message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) beginVoice()
        else model.message("Microphone permission is needed to speak to the TV.")
    }

    // Mic entry point used by both the main card and the keyboard sheet. If permission is already
    // held it starts listening directly; otherwise it launches the system permission request,
    // whose result comes back through permissionLauncher.
    fun onMic() {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) beginVoice() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Everything in the trailing lambda is drawn over the backdrop. The sheet and dialog further
    // down sit outside this block.
    RemoteBackdrop(
        ui.hasBackground,
        ui.backgroundRevision,
        ui.settings.backgroundDim,
        ui.settings.backgroundBlur,
    ) {
        RemoteScreenContent(ui, haptics, dimmed, touch, model, sheet) { onMic() }
    } // RemoteBackdrop

    // The sheet is composed only while sheet.value is non-null. The value is captured as current,
    // so the when below branches on a stable value. skipPartiallyExpanded opens the sheet fully
    // instead of stopping at a half-height state.
    sheet.value?.let { current ->
        ModalBottomSheet(
            onDismissRequest = { sheet.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
                when (current) {
                    // The checkbox writes through updateSettings with a copied settings object, so
                    // it changes the same voicePressEnter flag that beginVoice reads. Send and
                    // Send + Enter both send the full draft and differ only in the pressEnter
                    // argument.
                    RemoteSheet.Keyboard -> KeyboardSheet(
                        text = draft.value,
                        onTextChange = { draft.value = it },
                        pressEnter = ui.settings.voicePressEnter,
                        onPressEnterChange = {
                            model.updateSettings(ui.settings.copy(voicePressEnter = it))
                        },
                        onSend = { model.sendText(draft.value, false) },
                        onSendEnter = { model.sendText(draft.value, true) },
                        onClear = { draft.value = "" },
                        onMic = { onMic() },
                    )
                    // Digits and the extra keys all become single clicks on the model.
                    RemoteSheet.Numbers -> NumberPad(dimmed, haptics) { model.click(it) }
                }
            }
        }
    }

    // Dismissing the dialog and pressing Cancel both stop recognition and clear the flag
    // themselves, so the dialog closes immediately without waiting for VoiceInput's own callback.
    if (listening.value) {
        AlertDialog(
            onDismissRequest = { voice.stop(); listening.value = false },
            title = { Text("Listening") },
            text = { Text("Speak now. Your words will be typed on the TV.") },
            confirmButton = {
                TextButton(onClick = { voice.stop(); listening.value = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Lays out a plus shape: Up, then a row of Left, OK and Right, then Down. The four arrows are hold
 * buttons reported through onDown and onUp; OK is a single click that sends KEY_ENTER.
 */
@Composable
internal fun Dpad(
    dimmed: Boolean,
    haptics: Boolean,
    onClick: (String) -> Unit,
    onDown: (String) -> Unit,
    onUp: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HoldArrow("Up", "KEY_UP", Icons.Filled.KeyboardArrowUp, dimmed, haptics, onDown, onUp)
        ButtonRow {
            HoldArrow("Left", "KEY_LEFT", Icons.Filled.KeyboardArrowLeft, dimmed, haptics, onDown, onUp)
            RemoteButton("OK", null, 76.dp, KeyStyles.enter, null, null, dimmed, haptics,
                false, false, false, null, { onClick("KEY_ENTER") }, null, null)
            HoldArrow("Right", "KEY_RIGHT", Icons.Filled.KeyboardArrowRight, dimmed, haptics, onDown, onUp)
        }
        HoldArrow("Down", "KEY_DOWN", Icons.Filled.KeyboardArrowDown, dimmed, haptics, onDown, onUp)
    }
}

/**
 * Passes null where the other buttons pass a click callback and supplies press and release
 * callbacks instead, so the key is reported through onDown and onUp with this button's key name.
 */
@Composable
private fun HoldArrow(
    label: String,
    key: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    dimmed: Boolean,
    haptics: Boolean,
    onDown: (String) -> Unit,
    onUp: (String) -> Unit,
) {
    RemoteButton(label, null, 0.dp, KeyStyles.navigation, null, null, dimmed, haptics,
        true, false, false, icon, null, { onDown(key) }, { onUp(key) })
}

/**
 * Volume on the left, Mute in the middle and channel on the right, spread evenly. Volume and
 * channel keys are held keys, while Mute is a single click.
 */
@Composable
internal fun VolumeChannelRow(dimmed: Boolean, haptics: Boolean, model: RemoteViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HoldLabel("Vol+", "KEY_VOLUP", KeyStyles.volume, dimmed, haptics, model)
            HoldLabel("Vol\u2212", "KEY_VOLDOWN", KeyStyles.volume, dimmed, haptics, model)
        }
        RemoteButton("Mute", null, 76.dp, KeyStyles.mute, null, null, dimmed, haptics,
            false, false, false, Icons.Filled.VolumeOff, { model.click("KEY_MUTE") }, null, null)
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HoldLabel("CH+", "KEY_CHUP", KeyStyles.channel, dimmed, haptics, model)
            HoldLabel("CH\u2212", "KEY_CHDOWN", KeyStyles.channel, dimmed, haptics, model)
        }
    }
}

/**
 * Same hold behaviour as HoldArrow but text-only, and it calls the model directly. It builds ids
 * in the same "remote:" plus key form, for example "remote:KEY_CHUP".
 */
@Composable
private fun HoldLabel(
    label: String,
    key: String,
    style: KeyStyle,
    dimmed: Boolean,
    haptics: Boolean,
    model: RemoteViewModel,
) {
    RemoteButton(label, null, 0.dp, style, null, null, dimmed, haptics,
        true, false, false, null, null,
        { model.padDown("remote:$key", key) },
        { model.padUp("remote:$key", key) })
}

/**
 * A gesture surface that sends at most one key per touch: one arrow once the finger has travelled
 * far enough, or KEY_ENTER on release if it never did.
 */
@Composable
internal fun TouchPad(haptics: Boolean, onKey: (String) -> Unit) {
    val haptic = LocalHapticFeedback.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(onKey, haptics) {
                // Minimum travel before a drag counts as a swipe
                val threshold = 42.dp.toPx()
                // The block runs once per gesture: it waits for a first down, follows that pointer
                // until it lifts, then starts over.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    var travel = Offset.Zero
                    var swiped = false
                    while (true) {
                        // Only the pointer that went down first is followed. If it drops out of an
                        // event, or is released on the next line, the loop ends just as on a
                        // normal lift.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // travel is the net displacement since the first down, so moving back and
                        // forth can cancel out. Each change is consumed so enclosing scroll
                        // containers don't also act on the drag.
                        travel += change.positionChange()
                        change.consume()
                        // The swiped flag makes the swipe fire once per gesture, at the moment the
                        // distance first reaches the threshold; further dragging sends nothing
                        // more. Example at density 1: travel (40, -15) gives a distance of about
                        // 42.7, which is at least 42, so one key is sent.
                        if (!swiped && travel.getDistance() >= threshold) {
                            swiped = true
                            if (haptics) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onKey(
                                if (abs(travel.x) > abs(travel.y)) {
                                    if (travel.x > 0) "KEY_RIGHT" else "KEY_LEFT"
                                } else {
                                    if (travel.y > 0) "KEY_DOWN" else "KEY_UP"
                                },
                            )
                        }
                    }
                    // Any gesture that never reached the threshold, whether a quick tap or a long
                    // motionless press, ends here and sends KEY_ENTER once, after the loop exits.
                    if (!swiped) {
                        if (haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onKey("KEY_ENTER")
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "Swipe for arrows\nTap for OK",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Stateless sheet body: the text, the enter flag and all actions come from the caller, which owns
 * the draft and the settings.
 */
@Composable
private fun KeyboardSheet(
    text: String,
    onTextChange: (String) -> Unit,
    pressEnter: Boolean,
    onPressEnterChange: (Boolean) -> Unit,
    onSend: () -> Unit,
    onSendEnter: () -> Unit,
    onClear: () -> Unit,
    onMic: () -> Unit,
) {
    Text(
        "Keyboard",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        "Sends the whole string into the text box that's focused on the TV.",
        Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Multi-line input with at least two lines visible. Every edit goes straight to onTextChange,
    // and the field shows whatever text the caller passes back.
    OutlinedTextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Text to send") },
        singleLine = false,
        minLines = 2,
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(onClick = onSend, modifier = Modifier.weight(1f)) { Text("Send") }
        Spacer(Modifier.padding(4.dp))
        OutlinedButton(onClick = onClear) { Text("Clear") }
    }
    Button(onClick = onSendEnter, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text("Send + Enter")
    }
    Row(
        modifier = Modifier.padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checked state comes from settings, so it only changes after onPressEnterChange
        // updates them and the screen recomposes.
        Checkbox(checked = pressEnter, onCheckedChange = onPressEnterChange)
        Text(
            "Press Enter after voice",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
        )
        // This Mic passes false in the positions where the main screen passes dimmed and haptics,
        // so it never takes its state from the connection and does not use the haptics setting.
        RemoteButton("Mic", null, 56.dp, KeyStyles.input, null, null, false, false,
            false, false, false, Icons.Filled.Mic, onMic, null, null)
    }
}

/**
 * Builds a phone-style grid: digits 1 to 9 in three rows, then Prev, 0 and OK. Every digit goes
 * through SamsungKeys.digit to get its key name.
 */
@Composable
private fun NumberPad(dimmed: Boolean, haptics: Boolean, onKey: (String) -> Unit) {
    Text(
        "Number pad",
        Modifier.padding(bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleLarge,
    )
    // Each inner list becomes one ButtonRow, so the order here is the on-screen order, top to
    // bottom and left to right.
    val rows = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))
    for (row in rows) {
        ButtonRow {
            for (digit in row) {
                RemoteButton(digit.toString(), null, 0.dp, KeyStyles.number, null, null, dimmed, haptics,
                    false, false, false, null, { onKey(SamsungKeys.digit(digit)) }, null, null)
            }
        }
    }
    // The bottom row is written out by hand because it mixes the 0 digit with two fixed keys and a
    // different style for OK.
    ButtonRow {
        RemoteButton("Prev", null, 0.dp, KeyStyles.number, null, null, dimmed, haptics,
            false, false, false, null, { onKey("KEY_PRECH") }, null, null)
        RemoteButton("0", null, 0.dp, KeyStyles.number, null, null, dimmed, haptics,
            false, false, false, null, { onKey(SamsungKeys.digit(0)) }, null, null)
        RemoteButton("OK", null, 0.dp, KeyStyles.enter, null, null, dimmed, haptics,
            false, false, false, null, { onKey("KEY_ENTER") }, null, null)
    }
}
