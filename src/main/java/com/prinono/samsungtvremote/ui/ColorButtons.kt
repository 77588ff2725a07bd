/*
 * Draws the red, green, yellow and blue keys. Each sends its matching colour key code through the
 * view model and shares the caller's dimmed and haptics flags.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.prinono.samsungtvremote.RemoteViewModel

@Composable
internal fun ColorButtons(dimmed: Boolean, haptics: Boolean, vm: RemoteViewModel) {
    // All four keys fix their height at 52 dp and show a single letter instead of an icon.
    RemoteButton("R", size = 52.dp, style = KeyStyles.red, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_RED") })
    RemoteButton("G", size = 52.dp, style = KeyStyles.green, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_GREEN") })
    RemoteButton("Y", size = 52.dp, style = KeyStyles.yellow, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_YELLOW") })
    RemoteButton("B", size = 52.dp, style = KeyStyles.blue, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_BLUE") })
}
