/*
 * The settings screen: it registers the photo, camera and camera-permission launchers that
 * SettingsScreenContent starts, and shows the rename, MAC and forget dialogs for the saved TV that
 * the content's buttons put into the three holders.
 */
package com.prinono.samsungtvremote.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.core.SavedTv

@Composable
fun SettingsScreen(vm: RemoteViewModel, ui: RemoteUi) {
    val context = LocalContext.current
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val rename = remember { mutableStateOf<SavedTv?>(null) }
    val macFor = remember { mutableStateOf<SavedTv?>(null) }
    val forget = remember { mutableStateOf<SavedTv?>(null) }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.saveBackground(uri)
    }
    // The camera writes to the Uri stored before launch; the result only says whether it did.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri.value?.takeIf { saved }?.let { vm.saveBackground(it) }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.message("Camera permission is needed to take a photo.")
    }
    ScreenScaffold(title = "Settings", onBack = { vm.back() }) {
        SettingsScreenContent(ui, vm, pickPhoto, context, takePhoto, cameraPermission, cameraUri, rename, macFor, forget)
    }
    rename.value?.let { tv ->
        TextDialog("Rename TV", tv.name, { rename.value = null }) { vm.rename(tv.id, it) }
    }
    macFor.value?.let { tv ->
        TextDialog("Set MAC address", tv.mac.orEmpty(), { macFor.value = null }) { vm.setMac(tv.id, it) }
    }
    forget.value?.let { tv ->
        AlertDialog(
            onDismissRequest = { forget.value = null },
            title = { Text("Forget ${tv.name}?") },
            confirmButton = { TextButton(onClick = { vm.forget(tv.id); forget.value = null }) { Text("Forget") } },
            dismissButton = { TextButton(onClick = { forget.value = null }) { Text("Cancel") } },
        )
    }
}

/** One text field with Save and Cancel; Save passes the text as typed and closes the dialog. */
@Composable
private fun TextDialog(title: String, initial: String, onClose: () -> Unit, onSave: (String) -> Unit) {
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onSave(text.value); onClose() }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
