/*
 * Turns analog stick coordinates into a single held direction with hysteresis. A direction latches
 * once the larger axis reaches the deadzone, and it clears only when that axis falls to the
 * release threshold.
 */
package com.prinono.samsungtvremote.core

import kotlin.math.abs
import kotlin.math.max

class StickDigitalizer {
    private var current: Direction? = null

    fun update(x: Float, y: Float, deadzone: Float, releaseThreshold: Float): Direction? {
        val ax = abs(x)
        val ay = abs(y)
        val magnitude = max(ax, ay)
        if (magnitude >= deadzone) {
            // Equal axes pick the horizontal direction, so x=0.5, y=-0.5 gives Right.
            current = if (ax >= ay) {
                if (x >= 0f) Direction.Right else Direction.Left
            } else {
                if (y >= 0f) Direction.Down else Direction.Up
            }
            return current
        }
        if (magnitude <= releaseThreshold) current = null
        return current
    }

    fun reset() { current = null }
}
