/*
 * Disposable effect result that stops the given voice input when the effect is disposed.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.runtime.DisposableEffectResult
import com.prinono.samsungtvremote.voice.VoiceInput

private class VoiceStopper(private val voice: VoiceInput) : DisposableEffectResult {
    override fun dispose() = voice.stop()
}
