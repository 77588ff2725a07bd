/*
 * Hosts the remote's Compose UI and sends hardware input through RemoteViewModel. The view model's
 * ui state drives both the theme and the screen content. Lifecycle callbacks call the update check
 * on each start and continueInstallIfReady on each resume. Key and generic motion events go to the
 * view model first, and only the ones it doesn't consume reach normal dispatch.
 */
package com.prinono.samsungtvremote

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prinono.samsungtvremote.ui.SamsungRemoteTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance and its state survive configuration
     * changes such as rotation.
     */
    private val viewModel: RemoteViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Collection runs only while the lifecycle is at least STARTED, and each new state
            // recomposes, so a darkTheme change applies at once.
            val state by viewModel.ui.collectAsStateWithLifecycle()
            SamsungRemoteTheme(darkTheme = state.settings.darkTheme) {
                MainContent(activity = this, state = state)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background.
        viewModel.checkForUpdate(false)
    }

    override fun onResume() {
        super.onResume()
        // onResume always follows onStart, so this runs after the update check each time the
        // activity comes to the foreground.
        viewModel.continueInstallIfReady()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys the view model consumes are swallowed; the vibrate happens only
        // for real DOWN presses (not auto-repeats of a held key) and only when
        // haptics are enabled.
        if (viewModel.consumeKey(event)) {
            if (event.action == KeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                viewModel.hapticsEnabled()
            ) {
                window.decorView.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_TAP
                )
            }
            // Returning true stops focused views and default handling from also acting on the key.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Motion events the view model consumes don't reach the view tree.
        if (viewModel.consumeMotion(event)) return true
        return super.dispatchGenericMotionEvent(event)
    }
}
