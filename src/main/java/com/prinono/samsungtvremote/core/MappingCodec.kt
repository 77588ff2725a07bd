/*
 * Stores a button-to-action map as JSON under a "keys" object and reads it back on top of
 * GamepadMap.defaults().
 */
package com.prinono.samsungtvremote.core

import org.json.JSONObject

object MappingCodec {
    fun encode(mapping: Map<Int, String>): String {
        val keys = JSONObject()
        // Sorting by button number keeps the encoded text the same for equal maps.
        mapping.entries.sortedBy { it.key }.forEach { (button, action) ->
            keys.put(button.toString(), action)
        }
        return JSONObject().put("keys", keys).toString()
    }

    fun decode(raw: String): Map<Int, String> {
        val defaults = GamepadMap.defaults()
        if (raw.isBlank()) return defaults
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // Unparseable input falls back to the full defaults rather than a partial map.
            return defaults
        }
        val keysJson = json.optJSONObject("keys") ?: return defaults
        val overrides = defaults.toMutableMap()
        keysJson.keys().forEach { buttonKey ->
            val button = buttonKey.toIntOrNull() ?: return@forEach
            val action = keysJson.optNullableString(buttonKey) ?: return@forEach
            // Buttons outside GamepadMap.bindable are skipped, so their defaults stay.
            if (button in GamepadMap.bindable) overrides[button] = action
        }
        return overrides
    }
}
