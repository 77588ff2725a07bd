/*
 * Holds the fixed catalogue of launchable TV apps, each with a display name, one or more candidate
 * ids and an ARGB colour value, grouped as subscribed services, the browser and extras. The
 * combined apps list fixes lookup order: colorFor and nameFor return the first entry whose ids
 * contain the given id, so an id listed under two entries resolves to the earlier one.
 * probeTargets flattens the subscribed and browser entries, plus any caller-supplied pairs, into
 * one ordered list of (id, name) pairs, with each id emitted once.
 */
package com.prinono.samsungtvremote.core

/** A launchable app: its [name], the Samsung ids it may map to, and its brand [color]. */
data class CatalogApp(val name: String, val ids: List<String>, val color: Long)

/**
 * Single source of truth for the Samsung app catalog. Each entry is the app a user could tap
 * to launch, the set of equivalent ids it may appear under (try each until one starts), and its
 * brand colour.
 */
object SamsungAppCatalog {

    /** Streaming services offered first. */
    val subscribed: List<CatalogApp> = listOf(
        CatalogApp("Netflix", listOf("3201907018807", "11101200001"), 0xFFE50914L),
        CatalogApp("YouTube", listOf("111299001912", "9Ur5IzDKqV.TizenYouTube"), 0xFFFF0000L),
        CatalogApp("YouTube TV", listOf("3201707014489"), 0xFFFF0000L),
        CatalogApp("Prime Video", listOf("3201910019365", "3201512006785", "org.tizen.primevideo"), 0xFF00A8E1L),
        CatalogApp("Disney+", listOf("3201901017640"), 0xFF113CCFL),
        CatalogApp("Hulu", listOf("3201601007625"), 0xFF1CE783L),
        CatalogApp("Peacock", listOf("3202006020991"), 0xFF6B2D8BL),
        CatalogApp("Paramount+", listOf("3201710015037"), 0xFF0064FFL),
    )

    /** The built-in TV browser. */
    val browser = CatalogApp(
        "Internet",
        listOf("org.tizen.browser", "3202010022079", "3201907018784", "com.samsung.tv.cobalt-yt"),
        0xFF1428A0L,
    )

    /** Other launchable apps. */
    val extras: List<CatalogApp> = listOf(
        CatalogApp("Max", listOf("3201601007230"), 0xFF002BE7L),
        CatalogApp("Apple TV", listOf("3201807016597"), 0xFF1C1C1EL),
        CatalogApp("Tubi", listOf("3201504001965"), 0xFFFF501AL),
        CatalogApp("Pluto TV", listOf("3201808016802"), 0xFFF5C518L),
        CatalogApp("Spotify", listOf("3201606009684"), 0xFF1DB954L),
        CatalogApp("Plex", listOf("3201512006963"), 0xFFE5A00DL),
        CatalogApp("Samsung TV Plus", listOf("3201710014981"), 0xFF1428A0L),
        CatalogApp("Sling", listOf("3201609010880"), 0xFF00A3E0L),
        CatalogApp("Twitch", listOf("3202203026841"), 0xFF9146FFL),
        CatalogApp("Amazon Music", listOf("3201905018355"), 0xFF25D1DAL),
        CatalogApp("Gallery", listOf("3201710015016"), 0xFF607D8BL),
    )

    /** Every launchable app, in the order they are offered. */
    val apps: List<CatalogApp> = subscribed + browser + extras

    /** The brand colour for a Samsung app [id], or a neutral fallback if it isn't catalogued. */
    fun colorFor(id: String): Long = apps.firstOrNull { id in it.ids }?.color ?: 0xFF455A64L

    /** A display name for a known app id, or null if the id isn't a catalogued app. */
    fun nameFor(id: String): String? = apps.firstOrNull { id in it.ids }?.name

    /** True when [id] is one of the built-in browser's ids. */
    fun isBrowser(id: String): Boolean = id in browser.ids

    /**
     * The `(id, name)` pairs to probe: each subscribed service's ids under its [name], then the
     * [browser]'s, then [extra] ids appended verbatim. Duplicate ids are kept once, first-seen wins.
     */
    fun probeTargets(extra: List<Pair<String, String>> = emptyList()): List<Pair<String, String>> {
        // Result list, ordered as ids are added below: subscribed services first, then the
        // browser, then caller pairs.
        val out = mutableListOf<Pair<String, String>>()
        // Only membership matters here: add returns false for an id already emitted, which is how
        // duplicates are skipped.
        val seen = LinkedHashSet<String>()
        // The catalogue's extras are never probed by this loop, so the only ids beyond the
        // subscribed and browser entries are those passed in as extra.
        for (app in subscribed + browser) {
            for (id in app.ids) {
                // An app with several ids yields one pair per id, all with the same name; for
                // example, Prime Video contributes three pairs.
                if (seen.add(id)) out += id to app.name
            }
        }
        for ((id, name) in extra) {
            // Caller pairs come last, so a pair whose id the catalogue already emitted is dropped
            // and the catalogue name is kept; an empty extra leaves only the catalogue pairs.
            if (seen.add(id)) out += id to name
        }
        return out
    }
}
