/*
 * Turns presses and releases from several sources into HoldEffect lists. Each down is matched by
 * an up from the same source and key, and releaseAll ends every hold at teardown. There is no
 * locking.
 */
package com.prinono.samsungtvremote.core

/**
 * Pure refcounted hold logic, free of threads and clocks.
 *
 * Multiple sources can hold the same key; the key only stops when the LAST source
 * releases it.
 */
class HoldTracker {

    /**
     * Maps each key to the set of sources holding it; a key stays in the map only while its set is
     * non-empty.
     */
    private val holders = mutableMapOf<String, MutableSet<String>>()

    /** Press-and-hold entry: the first source sends one click and starts a hold. */
    fun down(source: String, key: String): List<HoldEffect> {
        val h = holders.getOrPut(key) { mutableSetOf() }
        // A second down from a source that already holds the key changes nothing.
        if (!h.add(source)) return emptyList()
        // Later sources join without output. For example, if sources a and then b press KEY_UP,
        // there is one Click and one StartRepeat, and only the second up stops the hold.
        if (h.size > 1) return emptyList()
        return listOf(
            HoldEffect.Send(key, SamsungProtocol.KeyCmd.Click),
            HoldEffect.StartRepeat(key),
        )
    }

    /** Press release: stop the hold when the last source lets go. */
    fun up(source: String, key: String): List<HoldEffect> {
        val h = holders[key] ?: return emptyList()
        // An up from a source that never pressed is ignored, so it cannot end another source's
        // hold.
        if (!h.remove(source)) return emptyList()
        if (h.isNotEmpty()) return emptyList()
        holders.remove(key)
        return listOf(HoldEffect.StopRepeat(key))
    }

    /** Lifecycle teardown: stop every active hold (clears all sources). */
    fun releaseAll(): List<HoldEffect> {
        val keys = holders.keys.toList()
        holders.clear()
        return keys.map { HoldEffect.StopRepeat(it) }
    }

    fun isHeld(key: String): Boolean = holders[key].orEmpty().isNotEmpty()
}
