/*
 * Shared Compose building blocks for the remote screens: a page scaffold with an optional back
 * arrow and a long-pressable title, a one-line connection status, a remote key with its own
 * pointer handling, a banner and an evenly spaced row. Callers own all actions and pass them in as
 * lambdas, and these composables only call them back. RemoteButton keeps a private pressed flag
 * that only its gesture loop writes. That flag drives the key's scale and shadow depth, so each
 * press and release recomposes the key.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinono.samsungtvremote.net.ConnectionState

/**
 * Lays out a header row and then the caller's content in one column. The safe-drawing insets are
 * applied before the 16dp horizontal padding, so that padding is added inside the safe area rather
 * than overlapping system bars.
 */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: (() -> Unit)?,
    onTitleLongPress: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val insets = WindowInsets.safeDrawing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(insets)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null onBack hides the arrow entirely, and the title then starts at the left edge.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
            }
            Text(
                text = title,
                modifier = if (onTitleLongPress != null) {
                    // The gesture detector is keyed on the callback, so passing a new lambda
                    // restarts it instead of leaving it calling the old one.
                    Modifier.pointerInput(onTitleLongPress) {
                        detectTapGestures(onLongPress = { onTitleLongPress() })
                    }
                } else {
                    Modifier
                },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // Content runs in ColumnScope and therefore stacks below the header.
        content()
    }
}

/** One-line connection status. */
@Composable
fun ConnectionLine(state: ConnectionState, deviceName: String?) {
    // Picks the message and its color together from the state. For example, Connected with
    // deviceName "Living Room" gives "Connected · Living Room" and with null gives "Connected",
    // and Reconnecting with attempt 3 gives "Reconnecting (3)".
    val (text, color) = when (state) {
        ConnectionState.Idle -> "Not connected" to MaterialTheme.colorScheme.onSurfaceVariant
        is ConnectionState.Connecting ->
            "Connecting to ${state.host}…" to MaterialTheme.colorScheme.secondary
        is ConnectionState.WaitingForAllow ->
            "Press Allow on the TV" to MaterialTheme.colorScheme.secondary
        is ConnectionState.Connected ->
            "Connected${deviceName?.let { " · $it" } ?: ""}" to Color(0xFF3DDC97)
        is ConnectionState.Reconnecting ->
            "Reconnecting (${state.attempt})" to MaterialTheme.colorScheme.secondary
    }
    // One line with an ellipsis keeps the status at a fixed height however long the host or device
    // name is.
    Text(text = text, color = color, fontSize = 12.sp, lineHeight = 14.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Remote-control key: a round, pill or rounded-square tile with scale-on-press
 * and optional haptics. With [holdToRepeat], [onPress] and [onRelease] fire on
 * press and release instead of [onClick].
 */
@Composable
fun RemoteButton(
    label: String,
    modifier: Modifier? = Modifier,
    size: Dp = 64.dp,
    style: KeyStyle = KeyStyles.utility,
    /** Fill color replacing the style's fill. */
    tonalFill: Color? = null,
    /** Icon/label color override. */
    tonalContent: Color? = null,
    /** Dims the key to a translucent look. */
    dimmed: Boolean = false,
    haptics: Boolean = true,
    holdToRepeat: Boolean = false,
    /** Wide, short pill shape. */
    asPill: Boolean = false,
    /** Rounded square with a white border. */
    hoverStyle: Boolean = false,
    /** Icon drawn instead of/alongside a text label. */
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = {},
    /** Press-and-hold only: fired when the key is pressed down. */
    onPress: (() -> Unit)? = onClick,
    /** Press-and-hold only: fired on release. */
    onRelease: (() -> Unit)? = {},
) {
    // Read once during composition so that the gesture coroutine below can use it.
    val haptic = LocalHapticFeedback.current
    // A fill override gets an edge derived from it; otherwise the style is kept.
    val tStyle = if (tonalFill != null) {
        // Without a tonalContent override, text and icon on a custom fill default to white.
        KeyStyle(tonalFill, tonalFill.lift(), tonalContent ?: Color.White)
    } else {
        // Only the content color may change here, and the style's fill and other fields are kept
        // as they are.
        style.copy(content = tonalContent ?: style.content)
    }
    // Written only by the gesture loop and read for scale and shadow elevation.
    var pressed by remember { mutableStateOf(false) }
    val scale = pressScale(pressed)
    // asPill is checked first, so a key with both flags is a 26dp pill; it still gets the white
    // border, because the border depends only on hoverStyle.
    val shape = when {
        asPill -> RoundedCornerShape(26.dp) // pill / stadium
        hoverStyle -> RoundedCornerShape(16.dp) // hover: rounded square + border
        else -> CircleShape // perfect round circle
    }
    // Pills are wide-but-short; everything else is a size×size square.
    val sized = when {
        // A pill ignores the size parameter: it is 52dp tall and at least 96dp wide, and can grow
        // wider with its content.
        asPill -> Modifier.height(52.dp).defaultMinSize(minWidth = 96.dp)
        // Callers passing 0.dp mean the default size.
        else -> Modifier.size(if (size > 0.dp) size else 64.dp)
    }

    // graphicsLayer comes first, so the press scale also scales the shadow, border and content.
    // The shadow comes before clip so that it can spread outside the clipped shape.
    Box(
        modifier = (modifier ?: Modifier)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            // Shadow tinted with the fill; lower while pressed.
            .shadow(
                elevation = if (pressed) 4.dp else 14.dp,
                shape = shape,
                ambientColor = tStyle.fill,
                spotColor = tStyle.fill,
            )
            .then(sized)
            .alpha(if (dimmed) 0.48f else 1f)
            .clip(shape)
            .background(keyBrush(tStyle))
            .then(if (hoverStyle) Modifier.border(2.5.dp, Color.White, shape) else Modifier)
            .pointerInput(holdToRepeat, haptics, onClick, onPress, onRelease) {
                // Handles one press per iteration, then waits for the next finger down.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consumed so that other pointer handlers that check consumption do not also
                    // act on this press.
                    down.consume()
                    pressed = true
                    if (haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // In hold mode the action fires on touch-down. Because onPress defaults to
                    // onClick, a caller that passes only onClick with holdToRepeat still gets the
                    // click, but on press rather than release.
                    if (holdToRepeat) onPress?.invoke()
                    // The finally block also runs if the coroutine is cancelled, for instance when
                    // a pointerInput key changes or the key leaves composition. This way pressed
                    // always resets and every onPress in hold mode is matched by one onRelease.
                    val up = try {
                        waitForUpOrCancellation()
                    } finally {
                        pressed = false
                        if (holdToRepeat) onRelease?.invoke()
                    }
                    // A null result means the gesture was cancelled, for instance the pointer was
                    // consumed elsewhere, so in tap mode no click fires and only a completed
                    // release counts.
                    if (!holdToRepeat && up != null) onClick?.invoke()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the icon's content description, so an icon-only key should
            // still pass a meaningful label.
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(if (asPill) 20.dp else 22.dp),
                    tint = tStyle.content,
                )
            }
            // A blank label draws no text. When an icon is present, the text shrinks to 10sp so
            // that both fit inside the key.
            if (label.isNotBlank()) {
                Text(
                    text = label,
                    color = tStyle.content,
                    fontSize = if (icon != null) 10.sp else 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Inverse surface colors make the banner contrast with the normal background it sits on.
 */
@Composable
fun BannerCard(text: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * SpaceEvenly gives equal gaps between the keys and at both edges, whatever their widths.
 */
@Composable
fun ButtonRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}
