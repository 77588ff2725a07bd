/*
 * Composes the app's top level from one RemoteUi snapshot. It picks the visible screen, layers the
 * background-image dialogs and an optional banner over it, and sends back presses and picker
 * results to the view model. Nothing is stored here: every choice is recomputed from ui on each
 * recomposition, so changes to the view model's state decide what appears. The picker launcher is
 * created unconditionally at the top, so it stays registered across recompositions even while the
 * prompt is hidden.
 */
package com.prinono.samsungtvremote.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.Screen

@Composable
fun AppRoot(vm: RemoteViewModel, ui: RemoteUi) {
    // Handles the picker result. A chosen image goes to vm.saveBackground. A null Uri, which the
    // picker returns when the user backs out without choosing, closes the prompt the same way as
    // Not now.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) vm.saveBackground(uri) else vm.dismissSharperBackgroundPrompt() }

    // System back navigates inside the app everywhere except the discover screen.
    BackHandler(enabled = ui.screen != Screen.Discover) { vm.back() }

    // Children are drawn in order, so the banner added last sits above the active screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        UpdateDialogs(vm, ui)

        // Offers to replace the bundled background with a photo from the gallery.
        if (ui.suggestSharperBackground && !ui.importingBackground) {
            // The prompt is hidden while an import runs, so it never stacks with the progress
            // dialog below.
            AlertDialog(
                onDismissRequest = { vm.dismissSharperBackgroundPrompt() },
                title = { Text("Want a sharper background image?") },
                text = {
                    Text(
                        "The one shipped with the app is a bit fuzzy on high-resolution screens. " +
                            "Choose your own photo from your gallery to replace it.",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pickImage.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    ) { Text("Choose image") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.dismissSharperBackgroundPrompt() }) { Text("Not now") }
                },
            )
        }

        // Shown while the chosen background image is being imported.
        // Not dismissible.
        if (ui.importingBackground) {
            // The empty dismiss handler and empty confirm slot leave no way to close this dialog.
            // It disappears only when ui.importingBackground turns false.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("Applying background…") },
                text = { Text("Importing your photo and matching the accent colour. This can take a few seconds.") },
                confirmButton = {},
            )
        }

        // Exactly one screen is composed at a time, and changing ui.screen replaces it rather than
        // stacking a new one on top.
        when (ui.screen) {
            Screen.Discover -> DiscoverScreen(vm, ui)
            Screen.Remote -> RemoteScreen(vm, ui)
            Screen.Apps -> AppsScreen(vm, ui)
            Screen.Game -> GameScreen(vm, ui)
            Screen.Mapping -> MappingScreen(vm, ui)
            Screen.Settings -> SettingsScreen(vm, ui)
        }

        // Shown only when ui.banner is non-null, pinned to the bottom centre and inset above the
        // navigation bar plus 16 dp.
        ui.banner?.let {
            BannerCard(
                it,
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(16.dp),
            )
        }
    }
}
