/*
 * Chooses between the app's dark and light Material 3 color schemes using a flag from the caller,
 * applies it to the given content, and sets the system bar icon appearance to match. The system
 * setting is never read here: whoever calls SamsungRemoteTheme decides the flag, and colors and
 * bar icons switch together whenever it changes.
 */
package com.prinono.samsungtvremote.ui

import android.app.Activity
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Each on* color is the text and icon color drawn over its matching role, for example onSurface
 * over surface.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4CC9F0),
    onPrimary = Color(0xFF042028),
    secondary = Color(0xFFFFB703),
    onSecondary = Color(0xFF2A1D00),
    background = Color(0xFF0C0F14),
    onBackground = Color(0xFFE8EEF5),
    surface = Color(0xFF151A22),
    onSurface = Color(0xFFE8EEF5),
    surfaceVariant = Color(0xFF232A36),
    onSurfaceVariant = Color(0xFFC5D0DC),
    error = Color(0xFFFF5D5D),
    onError = Color(0xFF2A0000),
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF006780),
    onPrimary = Color.White,
    secondary = Color(0xFF8A5A00),
    onSecondary = Color.White,
    background = Color(0xFFF3F6FB),
    onBackground = Color(0xFF12161C),
    surface = Color.White,
    onSurface = Color(0xFF12161C),
    surfaceVariant = Color(0xFFE4EAF2),
    onSurfaceVariant = Color(0xFF2C3542),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
)

@Composable
fun SamsungRemoteTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Keep status+nav bar icons readable against the surface behind them.
    val view = LocalView.current
    // Previews run without a real Activity window, so the bar update is skipped in edit mode.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow darkTheme
        // whenever it changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { w ->
                WindowCompat.getInsetsController(w, view).isAppearanceLightStatusBars = !darkTheme
                WindowCompat.getInsetsController(w, view).isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    val scheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = scheme) {
        // Unpinned content (Text without explicit color, Icon without tint)
        // resolves to onBackground.
        CompositionLocalProvider(LocalContentColor provides scheme.onBackground) {
            content()
        }
    }
}
