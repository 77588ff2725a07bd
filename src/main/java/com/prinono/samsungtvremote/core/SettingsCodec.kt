/*
 * Converts AppSettings to and from a JSON string. Every numeric field is clamped to the same fixed
 * range both when writing and when reading, so values stay inside the same bounds either way.
 * Decoding never throws: blank or unparsable text yields default settings, and each missing key
 * falls back to the matching AppSettings default.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONObject

object SettingsCodec {
    /**
     * Out-of-range values are clamped before they are written. For example, a repeatDelayMs of
     * 1000 is stored as 800, and a null background URI is written as JSON null.
     */
    fun encode(settings: AppSettings): String =
        JSONObject()
            .put("haptics", settings.haptics)
            .put("keepScreenOnInGame", settings.keepScreenOnInGame)
            .put("darkTheme", settings.darkTheme)
            .put("voicePressEnter", settings.voicePressEnter)
            .put("repeatDelayMs", settings.repeatDelayMs.coerceIn(80L, 800L))
            .put("repeatIntervalMs", settings.repeatIntervalMs.coerceIn(30L, 250L))
            .put("stickDeadzone", settings.stickDeadzone.toDouble().coerceIn(0.15, 0.85))
            .put("backgroundDim", settings.backgroundDim.toDouble().coerceIn(0.15, 0.92))
            .put("backgroundBlur", settings.backgroundBlur.toDouble().coerceIn(0.0, 32.0))
            .put("backgroundLongSide", settings.backgroundLongSide.coerceAtLeast(0))
            .put("backgroundSourceUri", settings.backgroundSourceUri ?: JSONObject.NULL)
            .put("backgroundQualityPrompted", settings.backgroundQualityPrompted)
            .toString()

    fun decode(raw: String): AppSettings {
        if (raw.isBlank()) return AppSettings()
        // Any parse error, such as truncated text or a top-level JSON array, discards the whole
        // input and returns defaults.
        val o = try { JSONObject(raw) } catch (_: Exception) { return AppSettings() }
        // A fresh default instance supplies the fallback for each absent or mistyped key. For
        // example, a stored object without stickDeadzone gets the default, which is then clamped
        // to 0.15..0.85.
        val d = AppSettings()
        return AppSettings(
            haptics = o.optBoolean("haptics", d.haptics),
            keepScreenOnInGame = o.optBoolean("keepScreenOnInGame", d.keepScreenOnInGame),
            darkTheme = o.optBoolean("darkTheme", d.darkTheme),
            voicePressEnter = o.optBoolean("voicePressEnter", d.voicePressEnter),
            repeatDelayMs = o.optLong("repeatDelayMs", d.repeatDelayMs).coerceIn(80L, 800L),
            repeatIntervalMs = o.optLong("repeatIntervalMs", d.repeatIntervalMs).coerceIn(30L, 250L),
            stickDeadzone = o.optDouble("stickDeadzone", d.stickDeadzone.toDouble()).toFloat().coerceIn(0.15f, 0.85f),
            backgroundDim = o.optDouble("backgroundDim", d.backgroundDim.toDouble()).toFloat().coerceIn(0.15f, 0.92f),
            backgroundBlur = o.optDouble("backgroundBlur", d.backgroundBlur.toDouble()).toFloat().coerceIn(0f, 32f),
            backgroundLongSide = o.optInt("backgroundLongSide", d.backgroundLongSide).coerceAtLeast(0),
            backgroundSourceUri = o.optNullableString("backgroundSourceUri"),
            backgroundQualityPrompted = o.optBoolean("backgroundQualityPrompted", d.backgroundQualityPrompted),
        )
    }
}
