/*
 * Shows the buttons that change the background photo: pick one from the gallery, take one with the
 * camera, or reset it. All three launchers are passed in by the caller, so their results are
 * handled there. This function only starts them and records the camera target. The reset button
 * appears only when the UI state says a background is set.
 */
package com.prinono.samsungtvremote.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.prinono.samsungtvremote.R
import com.prinono.samsungtvremote.RemoteUi
import com.prinono.samsungtvremote.RemoteViewModel
import com.prinono.samsungtvremote.data.BackgroundStore

@Composable
internal fun SettingsPhotoButtons(
    pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    context: Context,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    ui: RemoteUi,
    vm: RemoteViewModel,
    cameraUri: MutableState<Uri?>,
) {
    TextButton(
        onClick = {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        content = { Text(stringResource(R.string.settings_photo_gallery)) },
    )
    TextButton(
        onClick = {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // The target URI goes into cameraUri before launching. The TakePicture result is
                // only a Boolean, so the code that handles it has to read this state to learn
                // where the photo was written.
                val uri = BackgroundStore.cameraShotUri(context)
                cameraUri.value = uri
                takePhoto.launch(uri)
            } else {
                // Without the permission, this tap only asks for it and opens no camera.
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
        },
        content = { Text(stringResource(R.string.settings_photo_take)) },
    )
    // Reset shows only when ui.hasBackground is true.
    if (ui.hasBackground) {
        TextButton(
            onClick = { vm.clearBackground() },
            content = { Text(stringResource(R.string.settings_photo_reset)) },
        )
    }
}
