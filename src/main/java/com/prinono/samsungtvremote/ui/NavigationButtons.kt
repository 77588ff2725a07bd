/*
 * Draws the touchpad toggle and the Apps and Game shortcuts. The toggle flips caller-owned state,
 * and the shortcuts switch screens through the view model instead of sending keys.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.Screen

@Composable
internal fun NavigationButtons(haptics: Boolean, vm: RemoteViewModel, touchpad: MutableState<Boolean>) {
    // The label names the mode the button switches to
    val navIcon = if (touchpad.value) "D-pad" else "Pad"
    // Each tap flips the shared state, which also swaps this label between "Pad" and "D-pad".
    RemoteButton(
        label = navIcon, style = KeyStyles.navigation, haptics = haptics,
        hoverStyle = true,
        onClick = { touchpad.value = !touchpad.value }
    )
    RemoteButton("Apps", style = KeyStyles.apps, haptics = haptics, hoverStyle = true, onClick = { vm.show(Screen.Apps) })
    RemoteButton("Game", style = KeyStyles.game, haptics = haptics, hoverStyle = true, onClick = { vm.show(Screen.Game) })
}
