/*
 * Drives the remote's controls through Compose test input and checks which frames reach `tv`, in
 * the order `tv.received` records them. Each test first connects by typed IP with `connectByIp`,
 * then acts on visible labels. `waitFor` and `pause` move the main-looper clock along with real
 * time, which the hold-repeat test depends on. The speech test gives Robolectric's package manager
 * a recognition service so the Mic button can start a recognizer, then feeds it results.
 */
package com.prinono.samsungtvremote

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class RemoteKeysTest : StandInTest() {
    @Test fun buttonClickSendsItsKey() {
        connectByIp()
        tap("Info")
        waitFor { "key Click KEY_INFO" in tv.received }
    }

    @Test fun heldArrowRepeatsUntilReleased() {
        connectByIp()
        val up = compose.onNodeWithText("Up").performScrollTo()
        // The pointer stays down for 700 ms of real and looper time before release. The 100 ms
        // pause lets the last repeat land before counting.
        up.performTouchInput { down(center) }
        pause(700)
        up.performTouchInput { up() }
        pause(100)
        val sent = tv.keys().count { it == "key Click KEY_UP" }
        // At least four KEY_UP clicks are expected: the first press plus the repeats made during
        // the 700 ms hold.
        assertTrue("first press and repeats, got $sent", sent >= 4)
        pause(400)
        // After 400 ms more the count must be unchanged, which shows repeating stopped on release.
        assertEquals(sent, tv.keys().count { it == "key Click KEY_UP" })
    }

    @Test fun touchpadSwipeSendsArrowAndTapSendsEnter() {
        connectByIp()
        tap("Touch")
        val pad = compose.onNodeWithText("Swipe for arrows\nTap for OK").performScrollTo()
        // Ten moves of 20 pixels make a 200-pixel swipe to the right from the centre.
        pad.performTouchInput { down(center); repeat(10) { moveBy(Offset(20f, 0f)) }; up() }
        waitFor { "key Click KEY_RIGHT" in tv.received }
        pad.performClick()
        waitFor { "key Click KEY_ENTER" in tv.received }
    }

    @Test fun keyboardSendsTextAndRefusesEmptyText() {
        connectByIp()
        tap("Keys")
        tap("Send")
        // Send with an empty field is refused with a message instead of sending anything.
        waitForText("Type something first.")
        compose.onNodeWithText("Text to send").performTextInput("hello tv")
        tap("Send + Enter")
        // Send + Enter is expected to produce the decoded text frame, then text-end, then an Enter
        // key.
        waitFor { tv.received.containsAll(listOf("text hello tv", "text-end", "key Click KEY_ENTER")) }
    }

    @Test fun spokenTextIsTypedOnTheTv() {
        // Audio permission plus a service answering `RecognitionService.SERVICE_INTERFACE` let the
        // app find a recognizer under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.example.speech", "com.example.speech.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        connectByIp()
        tap("Mic")
        waitForText("Listening")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("news channel")) }
        // Results go straight to the most recent recognizer the app created.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        waitFor { "text news channel" in tv.received }
    }
}
