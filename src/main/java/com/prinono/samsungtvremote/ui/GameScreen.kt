/*
 * The game-mode screen. While it is shown, RemoteViewModel.consumeKey and consumeMotion turn the
 * controller's buttons and sticks into TV keys; this screen only explains that and opens the
 * button mapping.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.Screen

@Composable
fun GameScreen(vm: RemoteViewModel, ui: RemoteUi) {
    ScreenScaffold(title = "Game mode", onBack = { vm.back() }) {
        ConnectionLine(ui.connection, ui.active?.name)
        Text(stringResource(R.string.game_note), Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onBackground)
        OutlinedButton(onClick = { vm.show(Screen.Mapping) }) { Text("Button mapping") }
    }
}
