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
            highlight = lift(base),
            content = if (lightContent) Color.White else Color(0xFF1A1204)
        )
    }

    val Power = style(0xFF6B0000, true)
    val Navigation = style(0xFF3949AB, true)
    val Enter = style(0xFF1E88E5, true)
    val Volume = style(0xFF1B8A3E, true)
    val Channel = style(0xFFE53935, true)
    val Mute = style(0xFF5F6368, true)
    val Playback = style(0xFF00897B, true)
    val System = style(0xFF5E35B1, true)
    /**
     * Red repeats Channel's value and Blue repeats Enter's, so those keys render identically.
     */
    val Red = style(0xFFE53935, true)
    val Green = style(0xFF43A047, true)
    val Yellow = style(0xFFFDD835, false)
    val Blue = style(0xFF1E88E5, true)
    val Number = style(0xFFC6A15B, false)
    val Input = style(0xFFD81B60, true)
    val Apps = style(0xFF00ACC1, true)
    val Game = style(0xFF7C4DFF, true)
    val Utility = style(0xFF455A64, true)
}
