/*
 * Lays out the main remote as one vertically scrolling column: a header with the active device and
 * connection state, rows of labelled buttons, a pad area that switches between a touch surface and
 * a directional pad, and a settings button. Nearly every button sends one fixed key name through
 * vm.click. The pad sends movement and press/release pairs to the view model. The keyboard, number
 * and mic buttons only change state or call back to the caller, which owns both the touch and
 * sheet states.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsInputHdmi
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.Screen
import com.prinono.samsungtvremote.net.ConnectionState

/** The scrollable main-remote stack; nearly every action forwards back to [vm]. */
@Composable
internal fun RemoteScreenContent(ui: RemoteUi, haptics: Boolean, dimmed: Boolean, touch: MutableState<Boolean>,
    vm: RemoteViewModel, sheet: MutableState<RemoteSheet?>, onMic: () -> Unit) {
    // statusBarsPadding sits before verticalScroll, so the scrolling area starts below the status
    // bar and the header scrolls with the rest.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Name and host are null when no device is active, and the header receives them as
        // nullable values along with the connection state.
        RemoteHeader(ui.active?.name, ui.active?.host, ui.connection)
        // The note is shown only in the WaitingForAllow state, and its text comes from string
        // resources.
        if (ui.connection is ConnectionState.WaitingForAllow)
            Text(stringResource(R.string.allow_note), color = Color.White, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 8.dp))
        // In the Reconnecting state the state's own reason string is shown, so the text follows
        // whatever reason the connection reports.
        if (ui.connection is ConnectionState.Reconnecting)
            Text(ui.connection.reason, color = Color.White, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 6.dp))

        ButtonRow { PowerHomeBackButtons(dimmed, haptics, vm) }
        // Each button in this row sends one fixed key per tap, with dimmed and haptics passed
        // through unchanged.
        ButtonRow {
            RemoteButton("Info", style = KeyStyles.utility, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Info, onClick = { vm.click("KEY_INFO") })
            RemoteButton("Guide", style = KeyStyles.utility, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Tv, onClick = { vm.click("KEY_GUIDE") })
            RemoteButton("Tools", style = KeyStyles.utility, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Settings, onClick = { vm.click("KEY_TOOLS") })
            RemoteButton("App List", style = KeyStyles.utility, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Apps, onClick = { vm.click("KEY_CONTENTS") })
        }

        // touch is read here and flipped by the Pad/Touch button below. Because it is a
        // MutableState, flipping it recomposes this branch and swaps the control. The directional
        // pad sends press and release as separate calls, and for a key k both padDown and padUp
        // get the same id "remote:k".
        if (touch.value)
            // The touch pad and the directional pad both send their keys through vm::click.
            TouchPad(haptics, vm::click)
        else
            Dpad(dimmed, haptics, onClick = vm::click,
                onDown = { k -> vm.padDown("remote:$k", k) }, onUp = { k -> vm.padUp("remote:$k", k) })

        // The volume and channel controls receive the whole view model rather than single
        // callbacks.
        VolumeChannelRow(dimmed, haptics, vm)
        RemoteButton("Source", style = KeyStyles.utility, dimmed = dimmed, haptics = haptics, asPill = true,
            modifier = Modifier.padding(vertical = 4.dp), onClick = { vm.click("KEY_SOURCE") })
        ButtonRow { ColorButtons(dimmed, haptics, vm) }

        ButtonRow {
            RemoteButton("Back", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.AutoMirrored.Filled.ArrowBack, onClick = { vm.click("KEY_RETURN") })
            RemoteButton("Home", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Home, onClick = { vm.click("KEY_HOME") })
            RemoteButton("Exit", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_EXIT") })
        }
        ButtonRow {
            RemoteButton("Rew", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.FastRewind, onClick = { vm.click("KEY_REWIND") })
            RemoteButton("Play", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.PlayArrow, onClick = { vm.click("KEY_PLAY") })
            RemoteButton("Pause", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Pause, onClick = { vm.click("KEY_PAUSE") })
            RemoteButton("Stop", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.Stop, onClick = { vm.click("KEY_STOP") })
            RemoteButton("FF", style = KeyStyles.transport, dimmed = dimmed, haptics = haptics,
                icon = Icons.Filled.FastForward, onClick = { vm.click("KEY_FF") })
        }
        // Keys and 123 send no key: they set the caller-held sheet state to the keyboard or
        // numbers sheet, and Mic only calls onMic. The 123 and Mic buttons, like those in the rows
        // below, are not given dimmed.
        ButtonRow {
            RemoteButton("Menu", style = KeyStyles.system, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_MENU") })
            RemoteButton("Keys", style = KeyStyles.input, dimmed = dimmed, haptics = haptics, icon = Icons.Filled.Keyboard, onClick = { sheet.value = RemoteSheet.Keyboard })
            RemoteButton("123", style = KeyStyles.number, haptics = haptics, onClick = { sheet.value = RemoteSheet.Numbers })
            RemoteButton("Mic", style = KeyStyles.input, haptics = haptics, icon = Icons.Filled.Mic, onClick = { onMic() })
        }
        ButtonRow {
            RemoteButton("TV Source", style = KeyStyles.utility, haptics = haptics,
                icon = Icons.Filled.SettingsInputHdmi, onClick = { vm.click("KEY_TV") })
            RemoteButton("3D", style = KeyStyles.utility, haptics = haptics,
                icon = Icons.Filled.ViewInAr, onClick = { vm.click("KEY_3D") })
            // The label names the mode a tap switches to, so it reads Pad while the touch pad is
            // showing.
            RemoteButton(if (touch.value) "Pad" else "Touch", style = KeyStyles.utility,
                haptics = haptics, icon = Icons.Filled.TouchApp, onClick = { touch.value = !touch.value })
        }
        ButtonRow { NavigationButtons(haptics, vm, touch) }
        // Settings navigates through vm.show instead of sending a key, and its 28 dp bottom
        // padding ends the scroll content.
        RemoteButton("Settings", style = KeyStyles.utility, haptics = haptics, asPill = true,
            modifier = Modifier.padding(bottom = 28.dp), onClick = { vm.show(Screen.Settings) })
    }
}
