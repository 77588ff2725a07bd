/*
 * Changes each kind of stored state, then relaunches the activity and checks all of it is read
 * back. The state covers a paired TV, settings, a button mapping, a custom app, the Home-bar key
 * delay and a background photo. `restart()` closes the scenario and launches MainActivity again,
 * so only what was persisted survives.
 */
package com.prinono.samsungtvremote

import android.graphics.Bitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.data.BackgroundStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RestartTest : StandInTest() {
    @Test fun everythingSavedIsBackAfterARestart() {
        connectByIp()
        val model = vm()
        model.updateSettings(model.ui.value.settings.copy(darkTheme = false, stickDeadzone = 0.5f))
        model.setMapping(android.view.KeyEvent.KEYCODE_BUTTON_A, "KEY_HOME")
        model.addCustomApp("Stand-in Player", "standin.player")
        model.setHomeBarDelay(300)
        val image = java.io.File(app.cacheDir, "bg.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        model.saveBackground(android.net.Uri.fromFile(image))
        // `hasBackground` is waited for before the snapshot below is taken, so the saved photo is
        // part of it.
        waitFor { vm().ui.value.hasBackground }
        val before = vm().ui.value
        restart()
        val after = vm().ui.value
        assertEquals(before.saved, after.saved)
        // The pairing token must be stored as well as the TV entry itself.
        assertTrue(after.saved.single().token != null)
        assertEquals(before.settings, after.settings)
        assertEquals(before.mapping, after.mapping)
        assertTrue(after.hasBackground && BackgroundStore.exists(app))
        // Index 1 taps the second node labelled Connect.
        tap("Connect", 1)
        waitForText("Connected")
        // The custom app must appear in the app list once connected again.
        waitFor { vm().ui.value.apps.any { it.id == "standin.player" } }
        assertEquals(300L, vm().ui.value.homeBarDelayMs)
    }
}
