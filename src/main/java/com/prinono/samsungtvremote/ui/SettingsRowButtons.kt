/*
 * Shows five text buttons for one saved TV. Connect and Wake act at once through the view model.
 * Rename, MAC and Forget do no work of their own: each only writes this TV into the matching
 * MutableState passed in by the caller, and whatever reads that state decides what follows. The
 * buttons have no container of their own, so the caller's layout places them.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.SavedTv

@Composable
internal fun SettingsRowButtons(vm: RemoteViewModel, tv: SavedTv, renameState: MutableState<SavedTv?>, macForState: MutableState<SavedTv?>, forgetState: MutableState<SavedTv?>) {
    TextButton(
        onClick = { vm.connectSaved(tv) },
        content = { Text(stringResource(R.string.action_connect)) },
    )
    TextButton(
        onClick = { vm.wake(tv) },
        content = { Text(stringResource(R.string.action_wake)) },
    )
    TextButton(
        onClick = { renameState.value = tv },
        content = { Text(stringResource(R.string.action_rename)) },
    )
    TextButton(
        onClick = { macForState.value = tv },
        content = { Text(stringResource(R.string.action_mac)) },
    )
    TextButton(
        onClick = { forgetState.value = tv },
        content = { Text(stringResource(R.string.action_forget)) },
    )
}
