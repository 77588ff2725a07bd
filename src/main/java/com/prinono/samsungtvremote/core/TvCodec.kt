/*
 * Serializes the saved TV list into a JSON object holding a "tvs" array and reads it back.
 * Decoding is lenient: blank or invalid text, or a missing array, gives an empty list. Entries
 * that are not objects or that lack a host are dropped instead of failing the whole list.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONArray
import org.json.JSONObject

object TvCodec {
    fun encode(tvs: List<SavedTv>): String {
        val arr = JSONArray()
        tvs.forEach { tv ->
            arr.put(
                JSONObject()
                    .put("id", tv.id)
                    .put("name", tv.name)
                    .put("host", tv.host)
                    .put("mac", tv.mac ?: JSONObject.NULL)
                    .put("token", tv.token ?: JSONObject.NULL)
                    .put("secure", tv.secure)
                    .put("model", tv.model ?: JSONObject.NULL)
                    .put("customName", tv.customName)
            )
        }
        // Wrapping the array in an object is what decode expects, because a bare top-level array
        // fails JSONObject parsing and decodes as empty.
        return JSONObject().put("tvs", arr).toString()
    }

    fun decode(raw: String): List<SavedTv> {
        if (raw.isBlank()) return emptyList()
        val root = try { JSONObject(raw) } catch (_: Exception) { return emptyList() }
        val arr = root.optJSONArray("tvs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val host = o.optString("host")
            // Blank ids and names fall back to the host, so an entry holding only host h decodes
            // with id h and name h.
            val id = o.optString("id").ifBlank { host }
            if (host.isBlank()) null else {
                SavedTv(
                    id = id,
                    name = o.optString("name").ifBlank { host },
                    host = host,
                    mac = o.optNullableString("mac")?.let { WolPacket.normalizeMac(it) },
                    token = o.optNullableString("token"),
                    // A missing "secure" field defaults to true.
                    secure = if (o.has("secure")) o.optBoolean("secure", true) else true,
                    model = o.optNullableString("model"),
                    customName = o.optBoolean("customName", false),
                )
            }
        }
    }
}
