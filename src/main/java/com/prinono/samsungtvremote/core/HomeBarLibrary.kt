/*
 * Picks the stored profile that belongs to the connected TV, trying the most specific identifier
 * first and then weaker ones.
 */
package com.prinono.samsungtvremote.core

/**
 * Per-TV home-bar library — pure logic. Each TV keeps its own taught paths.
 */
object HomeBarLibrary {

    /** This TV's profile key, matched by [host] key first, then by [mac], then by
     *  TV [name]. Returns null for a TV never taught on. */
    fun findKey(
        profiles: Map<String, HomeBarProfile>,
        host: String,
        mac: String?,
        name: String?,
    ): String? {
        if (profiles.containsKey(host)) return host
        // A null or blank MAC skips this step; if several profiles share the MAC, the first in map
        // order wins.
        if (!mac.isNullOrBlank()) profiles.entries.firstOrNull { it.value.mac == mac }?.let { return it.key }
        // last-ditch name match (case-insensitive) against a profile's recorded name.
        // Blank or the generic "Samsung TV" never matches.
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isNotEmpty() && !trimmed.equals("Samsung TV", ignoreCase = true))
            // A profile with a null tvName never matches, because equals with ignoreCase on null
            // returns false here.
            profiles.entries.firstOrNull { it.value.tvName.equals(trimmed, ignoreCase = true) }
                ?.let { return it.key }
        return null
    }
}
