/*
 * Lets the user reach a TV in three ways and passes every choice to RemoteViewModel: vm.scan fills
 * ui.discovered, the typed address goes to vm.connect, and saved entries go to vm.connectSaved or
 * vm.wake. DiscoverScreen reads everything it shows from the RemoteUi snapshot it is given and
 * keeps only the typed address as its own state, so it redraws whenever the view model publishes a
 * new snapshot. The private row helpers never see the view model; they only report taps through
 * callbacks, and the caller binds each callback to the matching view model call.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.Screen
import com.prinono.samsungtvremote.core.SavedTv
import com.prinono.samsungtvremote.net.ConnectionState
import com.prinono.samsungtvremote.net.DiscoveredTv

/**
 * Find a TV: scan the network, type an IP by hand, or pick one of the saved TVs.
 */
@Composable
fun DiscoverScreen(vm: RemoteViewModel, ui: RemoteUi) {
    // rememberSaveable keeps the half-typed address through rotation and saved-state restore, and
    // it starts empty on first entry.
    var ip by rememberSaveable { mutableStateOf("") }

    // The whole column scrolls, so the found list, the saved list and the settings button stay
    // reachable when there are more rows than fit on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text("Samsung TV Remote", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Same Wi-Fi as the TV. The first connection asks you to press Allow on the TV.",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // This phone's Wi-Fi address, to compare with the TV's network.
        Text(
            text = ui.localIp?.let { "This phone is $it" } ?: "This phone doesn't have a Wi-Fi address yet.",
            style = MaterialTheme.typography.labelLarge,
        )

        // The shortcut back to the remote appears only when both conditions hold. A connection
        // state other than Idle with no active TV shows nothing, and so does an active TV whose
        // connection is Idle.
        if (ui.connection !is ConnectionState.Idle && ui.active != null) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = { vm.show(Screen.Remote) }, modifier = Modifier.fillMaxWidth()) {
                // If ui.active is null at the moment the label is built, the button reads "Back to
                // remote".
                Text("Back to ${ui.active?.name ?: "remote"}")
            }
        }

        Spacer(Modifier.height(12.dp))
        // The button is disabled while ui.scanning is true, so a second scan cannot start until
        // the view model clears the flag. The label changes at the same time to show that a scan
        // is running.
        Button(onClick = { vm.scan() }, modifier = Modifier.fillMaxWidth(), enabled = !ui.scanning) {
            Text(if (ui.scanning) "Scanning the network…" else "Scan for TVs")
        }

        Spacer(Modifier.height(16.dp))
        Text("Enter an IP", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = ip,
            onValueChange = { ip = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("TV IP address") },
            placeholder = { Text("192.168.1.20") },
            singleLine = true,
        )

        // The text goes to vm.connect exactly as typed, with no name. Found rows, by contrast,
        // pass both host and name.
        Button(onClick = {
                    vm.connect(ip)
        }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Text("Connect")
        }

        // The empty-state hint shows only when the list is empty and no scan is running. During a
        // scan that has not found anything yet, neither the list nor the hint appears.
        if (ui.discovered.isNotEmpty()) {
            SectionTitle("Found on the network")
            for (tv in ui.discovered) {
                FoundRow(tv) { vm.connect(tv.host, tv.name) }
            }
        } else if (!ui.scanning) {
            Text(
                "Nothing found yet. Scan, or type the IP from the TV's network settings.",
                modifier = Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The Wake-on-LAN note appears once under the saved list, and only when at least one TV is
        // saved.
        if (ui.saved.isNotEmpty()) {
            SectionTitle("Saved TVs")
            for (tv in ui.saved) {
                SavedRow(tv, onConnect = { vm.connectSaved(tv) }, onWake = { vm.wake(tv) })
            }
            Text(
                stringResource(R.string.wol_note),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = { vm.show(Screen.Settings) }, modifier = Modifier.fillMaxWidth()) {
            Text("Settings & help")
        }
        Spacer(Modifier.height(24.dp))
    }

}

/**
 * Section heading whose top padding separates it from the block above.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun FoundRow(tv: DiscoveredTv, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(tv.name, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleSmall)
            Text(
                listOfNotNull(tv.host, tv.model).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Button(onClick = onClick) { Text("Connect") }
    }
}

/**
 * Shows one saved TV with its name and host and an always-present Connect button; the Turn on
 * button is added only for TVs with a usable MAC.
 */
@Composable
private fun SavedRow(tv: SavedTv, onConnect: () -> Unit, onWake: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(tv.name, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleSmall)
            Text(tv.host, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Wake-on-LAN needs the TV's MAC address.
        if (!tv.mac.isNullOrBlank()) {
            // The button is hidden when the MAC is null, empty or only whitespace, so tapping Turn
            // on always passes a TV that has some MAC text to onWake.
            OutlinedButton(onClick = onWake, modifier = Modifier.padding(end = 8.dp)) { Text("Turn on") }
        }
        Button(onClick = onConnect) { Text("Connect") }
    }
}
