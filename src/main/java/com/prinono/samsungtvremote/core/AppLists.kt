/*
 * Builds the app list for one TV. It parses single-app REST responses into TvApp, folds
 * SamsungAppCatalog aliases onto the installed id, and finds subscribed or browser apps. It then
 * merges discovered apps with an AppLibrary's custom entries, hidden set and saved order, and
 * turns icon paths into URLs on the TV host.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONObject

object AppLists {
    /** Parses one application response. An error code, error field or failure status has no result. */
    fun parseRestApplication(body: String, requestedId: String, fallbackName: String): TvApp? {
        val obj = try { JSONObject(body) } catch (_: Exception) { return null }
        // A missing code counts as 200, so only an explicit code of 400 or more, or any error
        // field, rejects the body.
        if (obj.optInt("code", 200) >= 400 || obj.optNullableString("error") != null) return null
        val status = obj.optNullableString("status")?.lowercase()
        if (status == "404" || status == "not_found" || status == "error") return null

        // Alternate keys are tried first, then the caller's values, so {"appName":"X"} gives
        // TvApp(requestedId, "X").
        val id = obj.optNullableString("id") ?: obj.optNullableString("appId") ?: requestedId
        val name = obj.optNullableString("name") ?: obj.optNullableString("appName") ?: fallbackName
        if (id.isBlank() || name.isBlank()) return null
        val iconPath = obj.optNullableString("iconPath")
            ?: obj.optNullableString("icon")
            ?: obj.optNullableString("image")
        return TvApp(id, name, iconPath)
    }

    /** Resolves alternate IDs to the installed TV id and removes alias rows from the result. */
    fun collapseCatalog(found: List<TvApp>): List<TvApp> {
        val byId = found.associateBy { it.id }
        val claimed = mutableSetOf<String>()
        val out = mutableListOf<TvApp>()
        // Catalog order decides which entry claims an app first. Once an entry emits its installed
        // app, all its ids are claimed, so alias rows drop out; found [b, a] with entry ids [a, b]
        // yields only a.
        for (entry in (SamsungAppCatalog.subscribed + SamsungAppCatalog.browser + SamsungAppCatalog.extras)) {
            val installed = entry.ids.firstNotNullOfOrNull { byId[it] }
            if (installed != null && claimed.add(installed.id)) {
                out.add(installed.copy(name = installed.name.ifBlank { entry.name }))
                claimed.addAll(entry.ids)
            }
        }
        // Apps matching no catalog entry follow the catalog rows, in their discovered order.
        for (app in found) if (claimed.add(app.id)) out.add(app)
        return out
    }

    /** Every subscribed service none of whose ids is installed or hidden. */
    fun missingSubscribed(installedIds: Set<String>, hidden: Set<String>): List<TvApp> =
        SamsungAppCatalog.subscribed.mapNotNull { entry ->
            if (entry.ids.any { it in installedIds || it in hidden }) null
            else TvApp(entry.ids.first(), entry.name)
        }

    fun browserInstalled(installed: List<TvApp>, hidden: Set<String>): List<TvApp> =
        installed.filter { SamsungAppCatalog.isBrowser(it.id) && it.id !in hidden }

    fun arrange(discovered: List<TvApp>, library: AppLibrary): List<TvApp> {
        val merged = LinkedHashMap<String, TvApp>()
        for (app in discovered) merged[app.id] = app
        // A custom app only fills a blank name on an already discovered app; otherwise it is added
        // as is.
        for (app in library.custom) merged[app.id] = merged[app.id]?.copy(name = merged[app.id]?.name?.ifBlank { app.name } ?: app.name) ?: app
        val rank = library.order.withIndex().associate { it.value to it.index }
        return merged.values
            .filterNot { it.id in library.hidden }
            .sortedWith(compareBy({ rank[it.id] ?: Int.MAX_VALUE }, { it.name.lowercase() }))
    }

    /** Turns an icon path into an absolute URL; relative paths are served from the TV on port 8001. */
    fun iconUrl(host: String, path: String?): String? {
        val trimmed = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        // Relative paths without a leading slash give null.
        return if (trimmed.startsWith("/")) "http://$host:8001$trimmed" else null
    }
}
