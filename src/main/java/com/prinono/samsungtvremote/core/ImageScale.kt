/*
 * Works out decode and output sizes for shrinking images to fit the screen. Callers get the target
 * from targetLongSide, pass it to sampleSize for a coarse power-of-two decode, then pass it to
 * fittedSize for the exact final size.
 */
package com.prinono.samsungtvremote.core

import kotlin.math.roundToInt

object ImageScale {
    const val MAX_LONG_SIDE = 3000

    // The screen's long side, at least 1, clamped to cap.
    fun targetLongSide(screenLongSide: Int, cap: Int = MAX_LONG_SIDE): Int =
        screenLongSide.coerceAtLeast(1).coerceAtMost(cap)

    // Largest power-of-two sample size that keeps the decoded long side >= 2*targetLong.
    fun sampleSize(width: Int, height: Int, targetLong: Int): Int {
        if (width <= 0 || height <= 0 || targetLong <= 0) return 1
        val threshold = targetLong * 2
        val maxSide = maxOf(width, height)
        if (maxSide <= threshold) return 1
        var sample = 1
        // For 4000x3000 with a target of 1000, the threshold is 2000; 4000/2 meets it and 4000/4
        // does not, so the result is 2.
        while (maxSide / (sample * 2) >= threshold) sample *= 2
        return sample
    }

    // Final size with aspect preserved and long side <= targetLong (never upscale).
    fun fittedSize(width: Int, height: Int, targetLong: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 1 to 1
        val maxSide = maxOf(width, height)
        if (maxSide <= targetLong) return width to height
        val scale = targetLong.toFloat() / maxSide
        // For 4000x3000 with a target of 1000, the scale is 0.25, giving 1000x750.
        return (width * scale).roundToInt().coerceAtLeast(1) to (height * scale).roundToInt().coerceAtLeast(1)
    }
}
