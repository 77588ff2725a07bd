/*
 * Joins the activity to the app's screens: it takes the activity's own RemoteViewModel, keeps the
 * screen awake while game mode is open (when the setting allows), and composes AppRoot.
 */
package com.prinono.samsungtvremote

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import com.prinono.samsungtvremote.ui.AppRoot

@Composable
fun MainContent(activity: ComponentActivity, state: RemoteUi) {
    // Same owner and key as the activity's viewModels(), so this is the activity's instance.
    val vm = remember(activity) { ViewModelProvider(activity)[RemoteViewModel::class.java] }
    val keepOn = state.gameMode && state.settings.keepScreenOnInGame
    DisposableEffect(keepOn) {
        if (keepOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    AppRoot(vm, state)
}
