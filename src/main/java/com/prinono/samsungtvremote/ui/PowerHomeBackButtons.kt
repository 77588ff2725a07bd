/*
 * Draws the Power, Home and Back keys. Each one sends its key code through the view model's click,
 * and all three share the caller's dimmed and haptics flags.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.runtime.Composable

import com.prinono.samsungtvremote.RemoteViewModel

@Composable
internal fun PowerHomeBackButtons(dimmed: Boolean, haptics: Boolean, vm: RemoteViewModel) {
    // Only Power uses the power style, while Home and Back share the system style.
    RemoteButton("Power", icon = Icons.Filled.PowerSettingsNew, style = KeyStyles.power, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_POWER") })
    RemoteButton("Home", icon = Icons.Filled.Home, style = KeyStyles.system, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_HOME") })
    RemoteButton("Back", icon = Icons.AutoMirrored.Filled.ArrowBack, style = KeyStyles.system, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_RETURN") })
}
