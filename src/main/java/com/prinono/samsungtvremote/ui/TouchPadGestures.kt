/*
 * Turns one pointer press into remote key codes. Drag distance is summed on each axis. Each time
 * either sum reaches threshold, one arrow key is sent and both sums restart from zero, so one long
 * drag can send several keys. A press released with no such step sends KEY_ENTER instead.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Geste de la zone tactile : chaque déplacement cumulé au-delà de [threshold] envoie une touche
 * directionnelle ; un relâchement sans aucun swipe envoie KEY_ENTER.
 */
suspend fun AwaitPointerEventScope.touchPadGestures(
    threshold: Float,
    haptics: Boolean,
    haptic: HapticFeedback,
    onKey: (String) -> Unit,
) {
    val down = awaitFirstDown()
    var moved = false
    var sx = 0f
    var sy = 0f
    do {
        val ev = awaitPointerEvent()
        // Pointeur perdu : le geste est abandonné sans validation.
        val change = ev.changes.firstOrNull { it.id == down.id } ?: return
        val d = change.position - change.previousPosition
        sx += d.x
        sy += d.y
        if (abs(sx) >= threshold || abs(sy) >= threshold) {
            // The larger axis wins, and a tie goes to the vertical axis: with threshold 25, sx=30
            // and sy=-30 gives KEY_UP.
            val k = if (abs(sx) > abs(sy)) {
                if (sx > 0f) "KEY_RIGHT" else "KEY_LEFT"
            } else {
                if (sy > 0f) "KEY_DOWN" else "KEY_UP"
            }
            if (haptics) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onKey(k)
            change.consume()
            moved = true; sx = 0f; sy = 0f
        }
    } while (change.pressed)
    // moved stays true once any arrow key was sent, so a drag never also ends with ENTER.
    if (!moved) {
        if (haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onKey("KEY_ENTER")
    }
}
