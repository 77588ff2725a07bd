/*
 * Exercises the settings screen: toggles and sliders that must reach LocalStore, choosing or
 * taking a background photo, unreadable photos, low-resolution backgrounds, and waking, renaming
 * and forgetting the saved TV. `answer()` fakes activity results by returning RESULT_OK, with the
 * given data, to the intent the last tap started. BitmapFactory is replaced by
 * ImageIoBitmapFactory so pictures written here report their real sizes. `waitForFittedBackground`
 * compares the stored image's long side with the screen's.
 */
package com.prinono.samsungtvremote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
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
import java.io.InputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Reads pictures with javax.imageio and, as on a device, returns no bitmap for a bounds-only decode. */
@Implements(BitmapFactory::class)
class ImageIoBitmapFactory {
    companion object {
        @JvmStatic @Implementation
        fun decodeStream(stream: InputStream?, padding: Rect?, options: BitmapFactory.Options?): Bitmap? {
            // A null stream, or one ImageIO cannot read, returns null just as an undecodable
            // picture would.
            val image = stream?.let { ImageIO.read(it) } ?: return null
            // An `inSampleSize` below 1 counts as 1, so sizes are never divided by zero. For
            // example, 1600x900 with sample 2 reports 800x450.
            val sample = maxOf(1, options?.inSampleSize ?: 1)
            options?.apply { outWidth = image.width / sample; outHeight = image.height / sample }
            // A bounds-only decode fills `outWidth`/`outHeight` above and returns no bitmap.
            // Otherwise it returns a blank bitmap of the sampled size.
            return if (options?.inJustDecodeBounds == true) null
            else Bitmap.createBitmap(image.width / sample, image.height / sample, Bitmap.Config.ARGB_8888)
        }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ImageIoBitmapFactory::class])
class SettingsTest : StandInTest() {
    private fun openSettings() {
        connectByIp()
        tap("Settings")
        waitForText("Home bar")
    }

    private fun writeImage(file: File, width: Int, height: Int): File {
        // Parent folders are created so nested paths like camera/shot.jpg can be written.
        file.parentFile!!.mkdirs()
        // The file extension chooses JPEG or PNG encoding.
        val format = if (file.name.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        return file
    }

    /** Waits until the stored background is fitted to the screen: its long side is the screen's. */
    private fun waitForFittedBackground() {
        // The long side is taken whichever orientation the display reports.
        val screen = app.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        waitFor { vm().ui.value.hasBackground && BackgroundStore.savedLongSide(app) == screen }
        // The stored file itself is read, so its pixels are checked and not only the size the
        // store reports.
        assertEquals(screen, ImageIO.read(BackgroundStore.file(app)).let { maxOf(it.width, it.height) })
    }

    /** Answers the activity the last tap started for a result. */
    private fun answer(data: Intent?) = scenario.onActivity {
        // Takes the intent the activity started for a result and delivers the answer to it.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test fun togglesAndHomeBarTimingAreSavedPerTv() {
        openSettings()
        // Index 2 is expected to be the dark-theme switch, as the check on the next line confirms.
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        waitFor { !LocalStore(app).loadSettings().darkTheme }
        // Index 4 is expected to turn off `alwaysUseHomeBar`, which the stored-profile check below
        // verifies.
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        // The first slider is set to 300 and the second to 2500. They must come back as
        // `keyDelayMs` and `homeSettleMs`.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2500f) }
        // Home-bar profiles are keyed by the TV's host, so these values are stored per TV.
        waitFor { LocalStore(app).loadHomeBars()[tv.host]?.let { !it.alwaysUseHomeBar && it.keyDelayMs == 300L && it.homeSettleMs == 2500L } == true }
        waitForText("Key delay 300 ms")
    }

    @Test fun backgroundFromGalleryAndCameraThenReset() {
        openSettings()
        tap("Choose Photo")
        // No provider answers this URI. The resolver returns the stream registered below for it.
        val picked = Uri.parse("content://media/external/images/media/4711")
        val image = writeImage(File(app.cacheDir, "pick.png"), 1600, 900)
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { image.inputStream() }
        answer(Intent().setData(picked))
        waitForFittedBackground()
        // The settings must keep the same long side as the saved file.
        assertEquals(BackgroundStore.savedLongSide(app), LocalStore(app).loadSettings().backgroundLongSide)
        tap("Reset Background")
        waitFor { !vm().ui.value.hasBackground && !BackgroundStore.exists(app) }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap("Take Photo")
        // The shot is written after tapping Take Photo and before answering with null data. The
        // app must then find it under the cache folder.
        writeImage(File(app.cacheDir, "camera/shot.jpg"), 1280, 960)
        answer(null)
        waitForFittedBackground()
    }

    @Test fun aMissingPhotoAndANonImageAreExplained() {
        openSettings()
        tap("Choose Photo")
        // A file URI pointing at no file must give the not-found message.
        answer(Intent().setData(Uri.fromFile(File(app.cacheDir, "deleted.png"))))
        waitForText("That photo can't be found.")
        // Waiting for the banner to clear keeps the next message from being confused with this
        // one.
        waitFor { vm().ui.value.banner == null }
        tap("Choose Photo")
        // A file with a .png name but text content exists yet fails to decode, which gives a
        // different message.
        answer(Intent().setData(Uri.fromFile(File(app.cacheDir, "notes.png").apply { writeText("not a picture") })))
        waitForText("Couldn't use that photo.")
        assertFalse(vm().ui.value.hasBackground)
    }

    @Test fun lowResolutionLegacyBackgroundPromptsOnceForASharperPhoto() {
        // A 400x300 background is written directly before launch, small enough that the
        // sharper-photo prompt appears.
        restart { writeImage(BackgroundStore.file(app), 400, 300) }
        waitForText("Want a sharper background image?")
        tap("Not now")
        // Not now is stored, so the prompt stays hidden.
        waitFor { LocalStore(app).loadSettings().backgroundQualityPrompted }
        assertFalse(vm().ui.value.suggestSharperBackground)
        // Clearing the stored flag while the app is stopped brings the prompt back. This time it
        // is answered with a photo.
        restart { LocalStore(app).saveSettings(LocalStore(app).loadSettings().copy(backgroundQualityPrompted = false)) }
        tap("Choose image")
        answer(Intent().setData(Uri.fromFile(writeImage(File(app.cacheDir, "sharper.png"), 1600, 900))))
        waitForFittedBackground()
    }

    @Test fun lowResolutionBackgroundIsReimportedFromItsReadablePhoto() {
        val source = writeImage(File(app.cacheDir, "source.jpg"), 1280, 960)
        // With a readable source URI saved next to the small background, the app must re-import
        // from it without a prompt and end fitted to the screen.
        restart {
            writeImage(BackgroundStore.file(app), 400, 300)
            LocalStore(app).saveSettings(LocalStore(app).loadSettings().copy(backgroundSourceUri = Uri.fromFile(source).toString()))
        }
        waitForFittedBackground()
    }

    @Test fun savedTvCanBeWokenRenamedGivenAMacAndForgotten() {
        openSettings()
        tap("Wake")
        // Wake must send a magic packet that `tv` records as "wake" plus its MAC.
        waitForText("Wake packet sent to ${tv.name}.")
        waitFor { "wake ${tv.mac}" in tv.received && vm().ui.value.banner == null }
        tap("MAC")
        // The MAC field is found by its current value and given invalid text, which Save must
        // refuse.
        compose.onNodeWithText(tv.mac).performTextReplacement("not a mac")
        tap("Save")
        waitForText("Enter a MAC address like")
        waitFor { vm().ui.value.banner == null }
        tap("Rename")
        // The last node showing the TV's name is used as the rename field.
        compose.onAllNodesWithText(tv.name).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("Bedroom")
        tap("Save")
        waitFor { LocalStore(app).loadTvs().single().name == "Bedroom" }
        tap("Forget")
        // The second Forget node confirms the first tap.
        tap("Forget", 1)
        waitFor { LocalStore(app).loadTvs().isEmpty() }
    }

    @Test fun wakeWithoutAMacIsRefused() {
        openSettings()
        val tvs = LocalStore(app).loadTvs()
        // The MAC is cleared in storage. The restart then loads the TV without one.
        LocalStore(app).saveTvs(tvs.map { it.copy(mac = null) })
        restart()
        // Opens Settings straight through the view model after the restart.
        vm().show(Screen.Settings)
        tap("Wake")
        waitForText("This TV has no MAC yet.")
    }
}
