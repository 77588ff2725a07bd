/*
 * Holds the three colors one remote key is drawn with.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.ui.graphics.Color

data class KeyStyle(
    val fill: Color,
    val highlight: Color,
    val content: Color
)
