/*
 * Defines the app's fixed palette of key styles, each built once when the object initializes by
 * passing an ARGB value and a content-contrast flag to style.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.ui.graphics.Color

object KeyStyles {
    // Fill is the base color, highlight a lifted variant; content is white or near-black.
    private fun style(rgb: Long, lightContent: Boolean): KeyStyle {
        // Color(Long) reads the value as 0xAARRGGBB, so every entry here is fully opaque.
        val base = Color(rgb)
        return KeyStyle(
            fill = base,
            highlight = base.lift(),
            content = if (lightContent) Color.White else Color(0xFF1A1204)
        )
    }

    val power = style(0xFF6B0000, true)
    val navigation = style(0xFF3949AB, true)
    val enter = style(0xFF1E88E5, true)
    val volume = style(0xFF1B8A3E, true)
    val channel = style(0xFFE53935, true)
    val mute = style(0xFF5F6368, true)
    val playback = style(0xFF00897B, true)
    val system = style(0xFF5E35B1, true)
    /**
     * Red repeats Channel's value and Blue repeats Enter's, so those keys render identically.
     */
    val red = style(0xFFE53935, true)
    val green = style(0xFF43A047, true)
    val yellow = style(0xFFFDD835, false)
    val blue = style(0xFF1E88E5, true)
    val number = style(0xFFC6A15B, false)
    val input = style(0xFFD81B60, true)
    val apps = style(0xFF00ACC1, true)
    val game = style(0xFF7C4DFF, true)
    val utility = style(0xFF455A64, true)
    /** The transport keys (rewind, play, pause, stop, fast-forward) use the playback style. */
    val transport = playback
}
