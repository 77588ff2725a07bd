/*
 * Builds the shared look of the remote screen: key gradients, a press-squeeze animation, a
 * full-screen backdrop and a connection-status chip. The backdrop reads the saved photo from
 * BackgroundStore's file on the IO dispatcher and reloads whenever hasPhoto or refreshKey changes.
 * It then stacks the photo (or a gradient), a dim layer and the caller's content in one Box. The
 * header turns each ConnectionState into a label and a dot color.
 */
package com.prinono.samsungtvremote.ui

import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinono.samsungtvremote.data.BackgroundStore
import com.prinono.samsungtvremote.net.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Moves the color 38% toward white, keeping its alpha. */
fun Color.lift(): Color =
    Color(
        red = red + (1f - red) * 0.38f,
        green = green + (1f - green) * 0.38f,
        blue = blue + (1f - blue) * 0.38f,
        alpha = alpha,
    )

/**
 * The gradient runs top to bottom, with style.highlight at the top edge fading into style.fill at
 * the bottom.
 */
fun keyBrush(style: KeyStyle) =
    Brush.verticalGradient(listOf(style.highlight, style.fill))

/**
 * A brief “pressed” squeeze on touch (~90%), driven by a stiff, underdamped spring.
 */
@Composable
fun pressScale(pressed: Boolean): Float {
    // On first composition the value is already at its target of 1f, so nothing moves until
    // pressed changes. With damping below 1 the value briefly passes the target before it settles.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 1500f),
        label = "press",
    )
    return scale
}

/**
 * Paints the user's background photo (blurred, dimmed) behind [content], or a neutral dark
 * gradient when there's no photo. [refreshKey] forces the photo to be decoded again.
 */
@Composable
fun RemoteBackdrop(
    hasPhoto: Boolean,
    refreshKey: Int,
    dim: Float,
    blurRadius: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The producer restarts whenever hasPhoto or refreshKey changes. The state starts as null, so
    // the gradient shows until the decode finishes.
    val photo by produceState<ImageBitmap?>(null, hasPhoto, refreshKey) {
        value = if (hasPhoto) {
            // Reading and decoding the file blocks, so it runs off the main thread.
            withContext(Dispatchers.IO) {
                val f = BackgroundStore.file(context)
                // A missing file or a failed decode gives null, so hasPhoto = true can still end
                // in the gradient.
                if (f.isFile) BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() else null
            }
        } else {
            null
        }
    }
    Box(modifier.fillMaxSize()) {
        // The dim value is clamped before use: dim 0 still gives a 0.15 black overlay, and dim 1
        // gives 0.92, so the photo is never left unshaded and never fully hidden.
        if (photo != null) {
            // `.blur()` is a RenderEffect, supported only on API 31+; below that the photo is
            // shown unblurred.
            val blurModifier =
                if (blurRadius > 0.5f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Radii of 0.5 or less skip the blur entirely, so 0.3 adds no modifier.
                    Modifier.blur(blurRadius.dp)
                } else {
                    Modifier
                }
            // photo is read through a property delegate, so the null check above does not
            // smart-cast it and non-null must be asserted.
            Image(
                bitmap = photo!!,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High,
                modifier = Modifier.fillMaxSize().then(blurModifier),
            )
            // Dim the photo with a black overlay.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dim.coerceIn(0.15f, 0.92f))))
        } else {
            // This branch covers no photo, a failed load, and the frames before loading finishes.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF243156), Color(0xFF12151C), Color(0xFF07090D)),
                    ),
                ),
            )
        }
        // Content is drawn last so it sits above the photo and the dim layer.
        content()
    }
}

/**
 * The TV name plus a connection status chip.
 */
@Composable
fun RemoteHeader(name: String?, fallbackName: String?, state: ConnectionState) {
    // A blank name falls through to fallbackName, and if both are null or blank, tvName is null.
    val tvName = name?.takeIf { it.isNotBlank() } ?: fallbackName?.takeIf { it.isNotBlank() }
    // "Living Room" becomes " · Living Room" and null becomes an empty string, so the connected
    // label reads just "Connected".
    val tvSuffix = tvName?.let { " · $it" }.orEmpty()
    // As an expression with no else branch, this when must cover every ConnectionState case. A
    // Reconnecting state with attempt 3 reads "Reconnecting (3)".
    val (text, tint) = when (state) {
        ConnectionState.Idle -> "Not connected" to Color(0xFF90A4AE)
        is ConnectionState.Connecting -> "Connecting…" to Color(0xFFFFB703)
        is ConnectionState.WaitingForAllow -> "Press Allow on the TV" to Color(0xFFFFB703)
        is ConnectionState.Connected -> "Connected$tvSuffix" to Color(0xFF3DDC97)
        is ConnectionState.Reconnecting -> "Reconnecting (${state.attempt})" to Color(0xFFFFB703)
    }
    // The first padding sits outside the clipped background as spacing below the chip, while the
    // padding after background insets the dot and text inside the pill.
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xCC12161E))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(tint))
        // One line with an ellipsis means a long TV name is cut off instead of wrapping the chip.
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = Color.White,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
