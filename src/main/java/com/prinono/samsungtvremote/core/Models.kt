/*
 * Reads a JSON string as null when it is absent, JSON null, blank after trimming, or the literal
 * text null.
 */
package com.prinono.samsungtvremote.core

import org.json.JSONObject

fun JSONObject.optNullableString(key: String): String? =
    if (!has(key) || isNull(key)) {
        null
    } else {
        optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
