/*
 * Renders the app launcher screen of a TV remote. It builds a list of cards from the catalog's
 * subscribed entries plus the apps the TV reports, lays them out two per row and sends every tap
 * to the view model. Three local flags (adding, picking, editing) drive the add dialog, the
 * catalog picker and edit mode. Everything else comes from the RemoteUi snapshot, so the cards are
 * rebuilt on each recomposition. The dialogs are emitted after the scaffold and appear while their
 * flag or view-model state is set: add app, diagnostics, teach (whenever ui.homeBarTeach is
 * non-null) and the picker.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinono.samsungtvremote.HomeBarTeach
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.HomeBarMacro
import com.prinono.samsungtvremote.core.HomePath
import com.prinono.samsungtvremote.core.SamsungAppCatalog
import com.prinono.samsungtvremote.core.TvApp

@Composable
fun AppsScreen(vm: RemoteViewModel, ui: RemoteUi) {
    // Only the add dialog's pick button sets picking. It leaves adding true, so both dialogs stay
    // composed together until a pick from the list clears both flags.
    var adding by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // One flag covers every card. While it is true, tapping a card does not launch the app, and
    // each card shows its id plus teach, search, move and hide controls.
    var editing by remember { mutableStateOf(false) }

    // Holds the hidden ids as a set for the membership tests below. A catalog entry counts as
    // hidden if any one of its ids is in it.
    val hidden = ui.hiddenApps.map { it.id }.toSet()

    // Pairs an app with whether the TV reports it as installed. It is declared inside the
    // composable, so only this screen's card list uses it.
    data class Card(val app: TvApp, val installed: Boolean)
    // Order is catalog subscribed entries first, in catalog order, then TV-reported apps in
    // ui.apps order. That order is the order of the grid.
    val cards = mutableListOf<Card>()
    // A card takes the entry's first id as its id, so each entry needs at least one id or first()
    // throws. Installed is true if any id matches. For example, ids [a, b] with b installed give a
    // card with id a and installed true.
    SamsungAppCatalog.subscribed.forEach { e ->
        if (e.ids.any { it in hidden }) return@forEach
        cards.add(Card(TvApp(e.ids.first(), e.name), e.ids.any { it in ui.installedAppIds }))
    }
    // TV-reported apps are added only when no subscribed entry already lists their id, which
    // avoids a second card for the same app. The browser is also left out because it has its own
    // section below.
    ui.apps.filter {
        SamsungAppCatalog.subscribed.none { e -> e.ids.contains(it.id) } &&
            !SamsungAppCatalog.isBrowser(it.id)
    }.forEach { cards.add(Card(it, it.id in ui.installedAppIds)) }

    // A long-press on the title toggles the diagnostics dialog shown further down.
    ScreenScaffold(
        title = "Apps",
        onBack = { vm.back() },
        onTitleLongPress = { vm.toggleDiagnostics() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // Shows the connection state with the active device's name. The "Using" host line
            // appears only when an active device exists.
            ConnectionLine(ui.connection, ui.active?.name)
            ui.active?.host?.let { host ->
                Text(
                    text = "Using $host",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Your apps",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The spinner shows for as long as the view model reports a refresh in progress.
                if (ui.appsRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(22.dp),
                        strokeWidth = 2.dp,
                    )
                }
                // The same button enters and leaves edit mode. Its icon and description switch
                // between Edit and Check.
                IconButton(onClick = { editing = !editing }) {
                    Icon(
                        imageVector = if (editing) Icons.Default.Check else Icons.Default.Edit,
                        contentDescription = if (editing) "Done" else "Edit apps",
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // The button is disabled while refreshing, so refreshApps cannot be triggered
                // again until appsRefreshing clears. It reads "Show all" before the TV has
                // reported any apps and "Refresh" after.
                OutlinedButton(
                    onClick = { vm.refreshApps() },
                    enabled = !ui.appsRefreshing,
                ) {
                    Text(
                        when {
                            ui.appsRefreshing -> "Loading…"
                            ui.apps.isEmpty() -> "Show all"
                            else -> "Refresh"
                        },
                    )
                }
            }
            
            // launchStatus is shown bold above the secondary appsStatus line. Each appears only
            // when its value is non-null.
            ui.launchStatus?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                )
            }
            ui.appsStatus?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = "Tap a card to replay the keys you taught for this TV. Each TV keeps its own path. If you rearrange Home, use Re-teach.",
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // chunked(2) yields rows of two cards, and the final row has one card when the count
            // is odd. For example, 5 cards give rows of 2, 2 and 1.
            cards.chunked(2).forEach { pair ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card has weight 1f, so two cards split the row evenly. The taught path
                    // is looked up in homePaths by the card's id, which for catalog entries is the
                    // first id.
                    pair.forEach { card ->
                        AppCard(
                            app = card.app,
                            installed = card.installed,
                            editing = editing,
                            path = ui.homePaths[card.app.id],
                            modifier = Modifier.weight(1f),
                            onLaunch = { vm.launchApp(card.app) },
                            onTeach = { vm.teachApp(card.app) },
                            onSearch = { vm.setPathSearch(card.app.id, it) },
                            onHide = { vm.hideApp(card.app.id) },
                            onMoveUp = { vm.moveApp(card.app.id, true) },
                            onMoveDown = { vm.moveApp(card.app.id, false) },
                        )
                    }
                    // An empty box with the same weight fills the missing slot, keeping a lone
                    // last card at half width instead of stretching it across the row.
                    if (pair.size == 1) Box(modifier = Modifier.weight(1f))
                }
            }
            Text(
                text = "Browser / Games",
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Web games run in the TV browser.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The browser entry always renders in its own section unless one of its ids is hidden.
            // Its card id is its first id, the same rule the grid uses.
            val browser = SamsungAppCatalog.browser
            val browserApp = TvApp(browser.ids.first(), browser.name)
            if (browser.ids.none { it in hidden }) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Move up and move down do nothing here, because the browser card is not part
                    // of the grid list that moveApp reorders.
                    AppCard(
                        app = browserApp,
                        installed = browser.ids.any { it in ui.installedAppIds },
                        editing = editing,
                        path = ui.homePaths[browserApp.id],
                        modifier = Modifier.weight(1f),
                        onLaunch = { vm.launchApp(browserApp) },
                        onTeach = { vm.teachApp(browserApp) },
                        onSearch = { vm.setPathSearch(browserApp.id, it) },
                        onHide = { vm.hideApp(browserApp.id) },
                        onMoveUp = { },
                        onMoveDown = { },
                    )
                    // A spacer of equal weight makes the browser card half width, matching the
                    // grid above.
                    Box(modifier = Modifier.weight(1f))
                }
            }
            // Opens AddAppDialog through the adding flag.
            TextButton(onClick = { adding = true }, modifier = Modifier.padding(top = 8.dp)) {
                Text("+ Add a missing app")
            }
            // Lists hidden apps by their stored name. Show passes the stored id back to
            // vm.showApp, which brings the card back into the grid on the next snapshot.
            if (ui.hiddenApps.isNotEmpty()) {
                Text(
                    text = "Hidden",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                ui.hiddenApps.forEach { app ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = app.name,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                        TextButton(onClick = { vm.showApp(app.id) }) { Text("Show") }
                    }
                }
            }
        }
    }

    // A custom add sends the typed name and id to the view model and then closes the dialog. Pick
    // only opens the picker and leaves adding set.
    if (adding) {
        AddAppDialog(
            onDismiss = { adding = false },
            onPick = { picking = true },
            onCustom = { name, id -> vm.addCustomApp(name, id); adding = false },
        )
    }
    // The open state for diagnostics lives in the view model. Dismissing and OK both call
    // toggleDiagnostics, which relies on the dialog currently being open.
    if (ui.diagnosticsOpen) {
        AlertDialog(
            onDismissRequest = { vm.toggleDiagnostics() },
            confirmButton = {
                TextButton(onClick = { vm.toggleDiagnostics() }) { Text("OK") }
            },
            title = { Text("App list diagnostics") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // This hint appears when no diagnostic lines exist yet. The lines themselves
                    // come from refreshing the app list.
                    if (ui.diagnostics.isEmpty()) {
                        Text(
                            "No checks yet. Tap Refresh, then long-press Apps again.",
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    ui.diagnostics.forEach { line ->
                        Text(
                            line,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
    // The view model holds the whole teach session. The dialog receives method references for each
    // action, so it owns no teach state and closes once homeBarTeach becomes null.
    ui.homeBarTeach?.let {
        TeachDialog(
            teach = it,
            onDirection = vm::teachDirection,
            onUndo = vm::teachUndo,
            onSearch = vm::teachSetSearch,
            onSave = vm::teachConfirm,
            onDismiss = vm::dismissTeach,
        )
    }
    // Lists the catalog's extra entries. Choosing one adds it under its first id and clears both
    // picking and adding, closing both dialogs at once.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = { picking = false }) { Text("Close") }
            },
            title = { Text("Pick an app") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    SamsungAppCatalog.extras.forEach { e ->
                        TextButton(
                            onClick = {
                                vm.addCustomApp(e.name, e.ids.first())
                                picking = false
                                adding = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The glyph and the padded name sit side by side inside the button's
                            // row content.
                            AppGlyph(TvApp(e.ids.first(), e.name))
                            Text(
                                text = "  ${e.name}",
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws one app tile. A tap launches the app unless edit mode is on. The tile shows "On TV" when
 * installed and a summary of the taught path when one exists. Edit mode adds the id, Teach or
 * Re-teach, a search toggle that appears only once a path exists, and move and hide buttons.
 */
@Composable
private fun AppCard(
    app: TvApp,
    installed: Boolean,
    editing: Boolean,
    path: HomePath?,
    modifier: Modifier,
    onLaunch: () -> Unit,
    onTeach: () -> Unit,
    onSearch: (Boolean) -> Unit,
    onHide: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Modifier order matters here. The outer padding makes the gap below the tile, and clip comes
    // before background and clickable so both the fill and the ripple are rounded. The inner
    // padding pads the content. clickable is disabled in edit mode so taps on the tile body do
    // nothing.
    Column(
        modifier = modifier
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(enabled = !editing, onClick = onLaunch)
            .padding(14.dp),
    ) {
        AppGlyph(app)
        Text(
            text = app.name,
            modifier = Modifier.padding(top = 10.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleSmall,
        )
        if (installed) {
            Text(
                text = "On TV",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // HomeBarMacro.summarize turns the stored path into the short text shown under the name.
        path?.let {
            Text(
                text = HomeBarMacro.summarize(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (editing) {
            Text(
                text = app.id,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The label depends only on whether a path has been taught for this id.
            TextButton(onClick = onTeach) { Text(if (path == null) "Teach" else "Re-teach") }
            path?.let {
                // The button sends the inverse of the stored flag, while its label names the
                // current state. It appears only once a path exists, because there is no flag to
                // flip before that.
                TextButton(onClick = { onSearch(!it.useSearch) }) {
                    Text(if (it.useSearch) "Search on" else "Use search")
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = onMoveUp) { Icon(Icons.Default.ArrowUpward, "Move up") }
                TextButton(onClick = onMoveDown) { Icon(Icons.Default.ArrowDownward, "Move down") }
                TextButton(onClick = onHide) { Icon(Icons.Default.VisibilityOff, "Hide") }
            }
        }
    }
}

/**
 * Draws a 40dp rounded square in the app's catalog color with the first letter of its name. An
 * empty name gives an empty letter instead of an error, because take(1) returns an empty string.
 */
@Composable
private fun AppGlyph(app: TvApp) {
    // The shifts below read red from bits 16–23, green from bits 8–15 and blue from bits 0–7.
    // Color(Long) reads the value as ARGB.
    val tile = SamsungAppCatalog.colorFor(app.id)
    val bg = Color(tile)
    // Dark letter on light tiles, white on dark ones.
    val lum = (0.3 * ((tile shr 16) and 0xFF) +
        0.59 * ((tile shr 8) and 0xFF) +
        0.11 * (tile and 0xFF))
    // lum is a weighted sum ranging from 0 to 255, with 150 as the cutoff. For example, red
    // 0xFF0000 gives 76.5, so it gets a white letter. Yellow 0xFFFF00 gives 76.5 + 150.45 =
    // 226.95, so it gets the dark letter.
    val fg = if (lum < 150) Color.White else Color(0xFF1A1204)
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = app.name.take(1).uppercase(),
            color = fg,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows the view model's teach session. Until teach.ready is true, the text reads "Sending Home…"
 * and Save, the arrows, Undo and the search switch are all disabled. After that, each arrow press
 * reports a key name through onDirection, and the recorded keys come back in teach.keys for
 * display.
 */
@Composable
private fun TeachDialog(
    teach: HomeBarTeach,
    onDirection: (location: String) -> Unit,
    onUndo: () -> Unit,
    onSearch: (Boolean) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave, enabled = teach.ready) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Teach ${teach.appName}", color = MaterialTheme.colorScheme.onSurface) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = if (teach.ready) {
                        "Press arrows until ${teach.appName} is highlighted. " +
                            "That's it saves the path and presses Enter on replay."
                    } else {
                        "Sending Home…"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // When arrows have been recorded, each key is shown with its label from
                // HomeBarMacro.arrowLabel, joined by spaces.
                val summary = if (teach.keys.isEmpty()) "No arrows yet."
                else teach.keys.joinToString(" ") { HomeBarMacro.arrowLabel(it) }
                Text(
                    text = summary,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "If you rearrange Home, teach this app again. " +
                        "Left and Right are only sent when you press them.",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The arrows pass fixed key name strings: KEY_UP, KEY_LEFT, KEY_DOWN and
                // KEY_RIGHT. Up sits above a row of Left, Down and Right.
                TextButton(
                    onClick = { onDirection("KEY_UP") },
                    enabled = teach.ready,
                ) { Icon(Icons.Default.ArrowUpward, "Up") }
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { onDirection("KEY_LEFT") },
                        enabled = teach.ready,
                    ) { Icon(Icons.Default.ArrowBack, "Left") }
                    TextButton(
                        onClick = { onDirection("KEY_DOWN") },
                        enabled = teach.ready,
                    ) { Icon(Icons.Default.ArrowDownward, "Down") }
                    TextButton(
                        onClick = { onDirection("KEY_RIGHT") },
                        enabled = teach.ready,
                    ) { Icon(Icons.Default.ArrowForward, "Right") }
                }
                // Undo is disabled until the session is ready and at least one key has been
                // recorded.
                TextButton(
                    onClick = onUndo,
                    enabled = teach.ready && teach.keys.isNotEmpty(),
                ) { Text("Undo last") }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        Text(
                            "Use TV search instead",
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            "After the arrows, type ${teach.appName} into the search box, then Enter.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The switch shows teach.useSearch and reports the new value through onSearch.
                    // It does not keep state of its own.
                    Switch(
                        checked = teach.useSearch,
                        onCheckedChange = onSearch,
                        enabled = teach.ready,
                    )
                }
            }
        },
    )
}

/**
 * Collects a custom name and app id. Add passes both fields to onCustom exactly as typed. Pick
 * calls onPick and leaves this dialog open underneath the picker.
 */
@Composable
private fun AddAppDialog(
    onDismiss: () -> Unit,
    onPick: () -> Unit,
    onCustom: (name: String, id: String) -> Unit,
) {
    // The text state is remembered inside this composable. Because the caller removes the dialog
    // by clearing adding, both fields start blank each time it is reopened.
    var name by remember { mutableStateOf("") }
    var id by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCustom(name, id) }) { Text("Add") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Add an app") },
        text = {
            Column {
                // This opens the catalog picker owned by AppsScreen. A pick there closes this
                // dialog as well.
                TextButton(onClick = onPick) { Text("Pick from Samsung apps…") }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Custom name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = id,
                    onValueChange = { id = it },
                    label = { Text("App ID") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }
        },
    )
}
