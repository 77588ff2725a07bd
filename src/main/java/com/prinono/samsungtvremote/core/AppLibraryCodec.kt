/*
 * Serializes a map of per-TV AppLibrary values, keyed by UDN, into one JSON string under a
 * "libraries" object, and parses it back. encode writes custom apps as id and name pairs and the
 * hidden set and order as string arrays. decode reverses this but skips malformed entries, so
 * custom apps keep only their id and name, and blank strings are dropped.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONArray
import org.json.JSONObject

/** Encodes each TV's app library into one JSON blob and back. */
object AppLibraryCodec {
    fun encode(libraries: Map<String, AppLibrary>): String {
        val all = JSONObject()
        for ((udn, lib) in libraries) {
            all.put(
                udn,
                JSONObject()
                    .put("custom", JSONArray().also { a ->
                        for (app in lib.custom) a.put(JSONObject().put("id", app.id).put("name", app.name))
                    })
                    .put("hidden", JSONArray(lib.hidden.toList()))
                    .put("order", JSONArray(lib.order)),
            )
        }
        return JSONObject().put("libraries", all).toString()
    }

    /** Tolerant decode — a corrupt field loses its own entry, never the whole map. */
    fun decode(raw: String): Map<String, AppLibrary> {
        if (raw.isBlank()) return emptyMap()
        // Unparseable input yields an empty map instead of throwing.
        val root = try { JSONObject(raw) } catch (_: Exception) { return emptyMap() }
        val all = root.optJSONObject("libraries") ?: return emptyMap()
        val out = mutableMapOf<String, AppLibrary>()
        for (udn in all.keys()) {
            // A UDN whose value is not an object is skipped.
            val obj = all.optJSONObject(udn) ?: continue
            val custom = mutableListOf<TvApp>()
            obj.optJSONArray("custom")?.let { a ->
                for (i in 0 until a.length()) {
                    val app = a.optJSONObject(i) ?: continue
                    val id = app.optNullableString("id") ?: continue
                    // An app without an id is skipped, and a missing name falls back to the id.
                    custom.add(TvApp(id, app.optNullableString("name") ?: id))
                }
            }
            out[udn] = AppLibrary(
                custom = custom,
                hidden = obj.optJSONArray("hidden").strings().toSet(),
                order = obj.optJSONArray("order").strings(),
            )
        }
        return out
    }

    private fun org.json.JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>(length())
        for (i in 0 until length()) {
            // Each element is trimmed and empty results are dropped, so [" a ", ""] gives ["a"].
            val s = optString(i).trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }
}
