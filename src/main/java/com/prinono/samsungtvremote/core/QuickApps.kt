/*
 * Picks up to three shortcut apps from the TV's installed list, finding each by fixed ids or by
 * lowercase name fragments.
 */
package com.prinono.samsungtvremote.core

object QuickApps {
    private val youtubeIds = setOf("111299001912")
    private val netflixIds = setOf("3201907018807")
    private val browserIds = setOf("org.tizen.browser", "3201907018788", "org.tizen.browser.beta")

    /**
     * The output order is fixed, and a shortcut with no match is left out, so the list may be
     * empty.
     */
    fun match(apps: List<TvApp>): List<QuickApp> = listOfNotNull(
        find(apps, youtubeIds, listOf("youtube"))?.let { QuickApp("YouTube", it) },
        find(apps, netflixIds, listOf("netflix"))?.let { QuickApp("Netflix", it) },
        find(apps, browserIds, listOf("internet", "browser"))?.let { QuickApp("Browser", it) }
    )

    // Matches by known app id first, then by name fragments.
    private fun find(apps: List<TvApp>, ids: Set<String>, nameParts: List<String>): TvApp? =
        apps.firstOrNull { it.id in ids }
            ?: apps.firstOrNull { app -> nameParts.any { app.name.lowercase().contains(it) } }
}
