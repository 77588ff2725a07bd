package com.prinono.samsungtvremote

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prinono.samsungtvremote.core.GamepadMap
import com.prinono.samsungtvremote.data.LocalStore
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GameTest : StandInTest() {
    private fun key(action: Int, code: Int) =
        KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)

    private fun dispatch(event: KeyEvent) = scenario.onActivity { it.dispatchKeyEvent(event) }

    @Test fun gamepadButtonsAndStickDriveTheTvOnlyInGameMode() {
        connectByIp()
        dispatch(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        tap("Game")
        waitForText("Gamepad buttons and sticks are sent to the TV")
        dispatch(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        dispatch(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        waitFor { tv.keys() == listOf("key Click KEY_ENTER") }
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 1f) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val now = SystemClock.uptimeMillis()
        val stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        scenario.onActivity { it.dispatchGenericMotionEvent(stick) }
        waitFor { "key Click KEY_RIGHT" in tv.keys() }
    }

    @Test fun mappingScreenSetsAndResetsAButtonAndItsTiming() {
        connectByIp()
        tap("Game")
        tap("Button mapping")
        tap("A / Cross")
        // The list in the dialog comes after the screen's own rows.
        tap("Home", compose.onAllNodesWithText("Home").fetchSemanticsNodes().size - 1)
        waitFor { LocalStore(app).loadMapping()[KeyEvent.KEYCODE_BUTTON_A] == "KEY_HOME" }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        waitFor { vm().ui.value.settings.repeatIntervalMs == 100L }
        tap("Reset to defaults")
        waitFor { LocalStore(app).loadMapping() == GamepadMap.defaults() }
    }
}
