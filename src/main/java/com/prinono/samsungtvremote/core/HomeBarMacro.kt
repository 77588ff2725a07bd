/*
 * Holds the timing bounds that HomeBarCodec applies on both encode and decode, plus pure string
 * helpers that render taught key paths.
 */
package com.prinono.samsungtvremote.core

/**
 * Home-bar macro policy — pure logic: timing bounds and display labels for taught
 * paths.
 */
object HomeBarMacro {

    /** Floor for the per-TV key delay. */
    const val MIN_DELAY_MS = 80L

    /** The standard delay for new TVs. */
    const val DEFAULT_DELAY_MS = 160L

    /** Ceiling on the editable delay. */
    const val MAX_DELAY_MS = 500L

    /** Default quiet window for the TV's home UI to settle before the key taps begin. */
    const val DEFAULT_SETTLE_MS = 1800L

    /** Floor for the editable settle window. */
    const val MIN_SETTLE_MS = 1000L

    /** Ceiling for the editable settle window. */
    const val MAX_SETTLE_MS = 3000L

    /**
     * Clamps into 1000–3000 ms; for example, 500 becomes 1000 and 1800 is kept.
     */
    fun coerceSettle(ms: Long): Long = ms.coerceIn(MIN_SETTLE_MS, MAX_SETTLE_MS)

    /**
     * Clamps into 80–500 ms; for example, 40 becomes 80 and 900 becomes 500.
     */
    fun coerceDelay(ms: Long): Long = ms.coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)

    /**
     * Returns the reverse arrow, such as KEY_RIGHT for KEY_LEFT, and null for any key that is not
     * an arrow.
     */
    fun opposite(key: String): String? = when (key) {
        "KEY_UP" -> "KEY_DOWN"
        "KEY_DOWN" -> "KEY_UP"
        "KEY_LEFT" -> "KEY_RIGHT"
        "KEY_RIGHT" -> "KEY_LEFT"
        else -> null
    }

    /** Arrow names instead of internal key names; other keys pass through. */
    fun arrowLabel(key: String): String = when (key) {
        "KEY_UP" -> "Up"
        "KEY_DOWN" -> "Down"
        "KEY_LEFT" -> "Left"
        "KEY_RIGHT" -> "Right"
        else -> key
    }

    /**
     * The summary line for a stored path: up to 8 arrows, and "search" appears ONLY
     * when useSearch is on.
     */
    fun summarize(path: HomePath): String {
        val arrows = path.keys.take(8).joinToString(" ") { arrowLabel(it) }
        // With ten keys, only the first eight are shown, followed by "…" with no space; with
        // exactly eight, no ellipsis is added.
        val more = if (path.keys.size > 8) "…" else ""
        val tail = if (path.useSearch) " · search" else ""
        return when {
            // The empty-key cases are checked first, so an empty path with search reads "Taught ·
            // search" rather than having an empty arrow list between separators.
            path.keys.isEmpty() && path.useSearch -> "Taught · search"
            path.keys.isEmpty() -> "Taught"
            else -> "Taught · $arrows$more$tail"
        }
    }
}
