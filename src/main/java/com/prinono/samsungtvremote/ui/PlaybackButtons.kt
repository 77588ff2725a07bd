/*
 * Draws the four transport keys in the order rewind, play, pause, fast-forward. Each key sends its
 * own key code through the view model's click, using the shared playback style and the caller's
 * dimmed and haptics flags.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable

import com.prinono.samsungtvremote.RemoteViewModel

@Composable
internal fun PlaybackButtons(dimmed: Boolean, haptics: Boolean, vm: RemoteViewModel) {
    RemoteButton("Rew", icon = Icons.Filled.FastRewind, style = KeyStyles.playback, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_REWIND") })
    // Play and Pause are separate keys, and each sends its own code rather than one key toggling
    // between them.
    RemoteButton("Play", icon = Icons.Filled.PlayArrow, style = KeyStyles.playback, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_PLAY") })
    RemoteButton("Pause", icon = Icons.Filled.Pause, style = KeyStyles.playback, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_PAUSE") })
    RemoteButton("FF", icon = Icons.Filled.FastForward, style = KeyStyles.playback, dimmed = dimmed, haptics = haptics, onClick = { vm.click("KEY_FF") })
}
