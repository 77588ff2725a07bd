package com.prinono.samsungtvremote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.data.BackgroundStore
import com.prinono.samsungtvremote.data.LocalStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest : StandInTest() {
    private fun openSettings() {
        connectByIp()
        tap("Settings")
        waitForText("Home bar")
    }

    private fun writeImage(file: File, width: Int, height: Int): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Answers the activity the last tap started for a result. */
    private fun answer(data: Intent?) = scenario.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test fun togglesAndHomeBarTimingAreSavedPerTv() {
        openSettings()
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        waitFor { !LocalStore(app).loadSettings().darkTheme }
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2500f) }
        waitFor { LocalStore(app).loadHomeBars()[tv.host]?.let { !it.alwaysUseHomeBar && it.keyDelayMs == 300L && it.homeSettleMs == 2500L } == true }
        waitForText("Key delay 300 ms")
    }

    @Test fun backgroundFromGalleryAndCameraThenReset() {
        openSettings()
        tap("Choose Photo")
        answer(Intent().setData(Uri.fromFile(writeImage(File(app.cacheDir, "pick.png"), 900, 600))))
        waitFor { vm().ui.value.hasBackground }
        assertTrue(BackgroundStore.exists(app))
        assertEquals(BackgroundStore.savedLongSide(app), LocalStore(app).loadSettings().backgroundLongSide)
        tap("Reset Background")
        waitFor { !vm().ui.value.hasBackground && !BackgroundStore.exists(app) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("Take Photo")
        writeImage(File(app.cacheDir, "camera/shot.jpg"), 640, 480)
        answer(null)
        waitFor { vm().ui.value.hasBackground }
    }

    @Test fun lowResolutionLegacyBackgroundPromptsOnceForASharperPhoto() {
        restart { writeImage(BackgroundStore.file(app), 400, 300) }
        waitForText("Want a sharper background image?")
        tap("Not now")
        waitFor { LocalStore(app).loadSettings().backgroundQualityPrompted }
        assertFalse(vm().ui.value.suggestSharperBackground)
    }

    @Test fun savedTvCanBeWokenRenamedGivenAMacAndForgotten() {
        openSettings()
        tap("Wake")
        waitForText("Wake packet sent to ${tv.name}.")
        waitFor { "wake ${tv.mac}" in tv.received && vm().ui.value.banner == null }
        tap("MAC")
        compose.onNodeWithText(tv.mac).performTextReplacement("not a mac")
        tap("Save")
        waitForText("Enter a MAC address like")
        waitFor { vm().ui.value.banner == null }
        tap("Rename")
        compose.onAllNodesWithText(tv.name).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("Bedroom")
        tap("Save")
        waitFor { LocalStore(app).loadTvs().single().name == "Bedroom" }
        tap("Forget")
        tap("Forget", 1)
        waitFor { LocalStore(app).loadTvs().isEmpty() }
    }

    @Test fun wakeWithoutAMacIsRefused() {
        openSettings()
        val tvs = LocalStore(app).loadTvs()
        LocalStore(app).saveTvs(tvs.map { it.copy(mac = null) })
        restart()
        vm().show(Screen.Settings)
        tap("Wake")
        waitForText("This TV has no MAC yet.")
    }
}
