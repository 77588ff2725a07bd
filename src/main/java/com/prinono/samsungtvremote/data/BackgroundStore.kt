/*
 * Stores the remote's background photo as one JPEG in the app's files folder, shrunk so its long
 * side fits the screen (ImageScale), and remembers that long side beside it. Camera shots go to a
 * cache file shared through the app's FileProvider.
 */
package com.prinono.samsungtvremote.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.prinono.samsungtvremote.core.ImageScale
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object BackgroundStore {
    private const val PREFS = "background"
    private const val LONG_SIDE = "long_side"

    fun file(context: Context): File = File(context.filesDir, "background.jpg")

    fun exists(context: Context): Boolean = file(context).isFile

    /** The long side of the stored image in pixels, or null when none was recorded. */
    fun savedLongSide(context: Context): Int? =
        prefs(context).getInt(LONG_SIDE, 0).takeIf { it > 0 && exists(context) }

    /** Decodes [uri], fits it to the screen, stores it and returns the stored long side. */
    @Throws(IOException::class)
    fun import(context: Context, uri: Uri): Int {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode always returns null, so only a missing stream means the photo is gone.
        (resolver.openInputStream(uri) ?: throw FileNotFoundException("Can't open $uri"))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $uri")
        val metrics = context.resources.displayMetrics
        val target = ImageScale.targetLongSide(maxOf(metrics.widthPixels, metrics.heightPixels))
        val options = BitmapFactory.Options().apply {
            inSampleSize = ImageScale.sampleSize(bounds.outWidth, bounds.outHeight, target)
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Can't decode $uri")
        val (width, height) = ImageScale.fittedSize(decoded.width, decoded.height, target)
        val scaled = if (width == decoded.width && height == decoded.height) decoded
        else Bitmap.createScaledBitmap(decoded, width, height, true)
        val temp = File(context.filesDir, "background.tmp")
        temp.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (!temp.renameTo(file(context))) throw IOException("Can't store the background")
        val longSide = maxOf(width, height)
        prefs(context).edit().putInt(LONG_SIDE, longSide).apply()
        return longSide
    }

    fun clear(context: Context) {
        file(context).delete()
        prefs(context).edit().remove(LONG_SIDE).apply()
    }

    fun failureMessage(error: Throwable): String = when (error) {
        is OutOfMemoryError -> "That photo is too large."
        is SecurityException -> "The app can no longer read that photo."
        is FileNotFoundException -> "That photo can't be found."
        else -> "Couldn't use that photo."
    }

    /** A content Uri the camera app may write the next shot to. */
    fun cameraShotUri(context: Context): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        return FileProvider.getUriForFile(context, "${context.packageName}.files", File(dir, "shot.jpg"))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
