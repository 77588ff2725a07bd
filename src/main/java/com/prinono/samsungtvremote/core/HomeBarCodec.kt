/*
 * Serialises the per-TV profile map to one JSON string and back. encode writes each profile under
 * its map key, with timings clamped through HomeBarMacro. decode reverses this, skipping anything
 * not shaped as expected and clamping again. A round trip therefore keeps the profiles but trims
 * path keys, drops blank ones and pulls out-of-range timings into bounds.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the per-TV home-bar library: bad/missing input degrades to
 * neutral defaults, never throws.
 *
 * Shape: `{ "profiles": { "<key>": { paths: { slot: {keys[], useSearch} }, host, mac, tvName,
 *   alwaysUseHomeBar, directAcknowledged, directSkipped, keyDelayMs, homeSettleMs } } }`.
 */
object HomeBarCodec {

    /**
     * A null host, mac or tvName is written as JSON null rather than left out, so those fields
     * always appear in the output.
     */
    fun encode(profiles: Map<String, HomeBarProfile>): String {
        val root = JSONObject()
        for ((host, profile) in profiles) {
            val paths = JSONObject()
            for ((slot, path) in profile.paths) {
                paths.put(slot, JSONObject()
                    .put("keys", JSONArray(path.keys))
                    .put("useSearch", path.useSearch))
            }
            root.put(
                host,
                JSONObject()
                    .put("paths", paths)
                    .put("host", profile.host ?: JSONObject.NULL)
                    .put("mac", profile.mac ?: JSONObject.NULL)
                    .put("tvName", profile.tvName ?: JSONObject.NULL)
                    .put("alwaysUseHomeBar", profile.alwaysUseHomeBar)
                    .put("directAcknowledged", profile.directAcknowledged)
                    .put("directSkipped", profile.directSkipped)
                    .put("keyDelayMs", HomeBarMacro.coerceDelay(profile.keyDelayMs))
                    .put("homeSettleMs", HomeBarMacro.coerceSettle(profile.homeSettleMs))
            )
        }
        // decode looks for this "profiles" wrapper; a bare map of profiles would decode as empty.
        return JSONObject().put("profiles", root).toString()
    }

    fun decode(raw: String): Map<String, HomeBarProfile> {
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON returns an empty map instead of throwing, and so does a root with no
        // "profiles" object.
        val root = try { JSONObject(raw) } catch (_: Exception) { return emptyMap() }
        val profiles = root.optJSONObject("profiles") ?: return emptyMap()
        val out = mutableMapOf<String, HomeBarProfile>()
        for (host in profiles.keys()) {
            // A profile whose value is not an object is skipped, and the others still load.
            val entry = profiles.optJSONObject(host) ?: continue
            out[host] = decodeProfile(entry)
        }
        return out
    }

    private fun decodeProfile(entry: JSONObject): HomeBarProfile {
        val paths = mutableMapOf<String, HomePath>()
        val pathsObj = entry.optJSONObject("paths")
        if (pathsObj != null) {
            for (slot in pathsObj.keys()) {
                // Slots work the same way: a slot that is not an object is dropped, not the whole
                // profile.
                val node = pathsObj.optJSONObject(slot) ?: continue
                val keys = mutableListOf<String>()
                node.optJSONArray("keys")?.let { arr ->
                    for (j in 0 until arr.length()) {
                        // trim defensively; blank entries are dropped
                        arr.optString(j).trim().takeIf { it.isNotEmpty() }?.let(keys::add)
                    }
                }
                // A slot with no keys array still loads as an empty path, and useSearch defaults
                // to off.
                paths[slot] = HomePath(keys, node.optBoolean("useSearch", false))
            }
        }
        val defaults = HomeBarProfile()
        // Timings are clamped again on read. A missing keyDelayMs gives 160, 50 becomes 80 and
        // 9000 becomes 500. alwaysUseHomeBar takes the profile default only when the field is
        // absent; if it is present but not a boolean, it reads as true.
        return HomeBarProfile(
            paths = paths,
            host = entry.optNullableString("host"),
            mac = entry.optNullableString("mac"),
            tvName = entry.optNullableString("tvName"),
            // absent → the profile default
            alwaysUseHomeBar = if (entry.has("alwaysUseHomeBar")) entry.optBoolean("alwaysUseHomeBar", true)
                                else defaults.alwaysUseHomeBar,
            directAcknowledged = entry.optBoolean("directAcknowledged", false),
            directSkipped = entry.optBoolean("directSkipped", false),
            keyDelayMs = HomeBarMacro.coerceDelay(entry.optLong("keyDelayMs", defaults.keyDelayMs)),
            homeSettleMs = HomeBarMacro.coerceSettle(entry.optLong("homeSettleMs", defaults.homeSettleMs)),
        )
    }
}
