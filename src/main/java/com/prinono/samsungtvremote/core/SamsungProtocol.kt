/*
 * Builds the JSON text frames that a Samsung TV's remote-control WebSocket accepts and parses the
 * frames it sends back, with no I/O of its own. A caller opens the URL from websocketUrl, sends
 * strings from the builders (keys, text sequences, app queries and launches), and passes each
 * received frame to parseIncoming, parseLaunchReply or parseAppIcon. The parsers look for fields
 * at the top level, then under "params", then under a nested "data". Malformed JSON makes them
 * return null instead of throwing. parseDeviceInfo handles device-info JSON on its own and
 * normalizes the MAC through WolPacket.
 */
package com.prinono.samsungtvremote.core

import java.net.URLEncoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Pure builders + parsers for the Samsung TV WebSocket remote protocol (v2). No I/O. */
object SamsungProtocol {
    const val APP_NAME = "Samsung TV Remote"
    const val CHANNEL = "/api/v2/channels/samsung.remote.control"

    /**
     * wire is the exact text written into the "Cmd" field, and Click is the default used by
     * remoteKey.
     */
    enum class KeyCmd(val wire: String) { Click("Click"), Press("Press"), Release("Release") }

    /**
     * event is an empty string when the frame names none, and token is null when absent. apps is
     * non-null only for "ed.installedApp.get" frames, where it may be empty.
     */
    data class Incoming(val event: String, val token: String?, val apps: List<TvApp>?)
    data class AppIcon(val appId: String, val path: String)

    fun appNameBase64(): String =
        Base64.getEncoder().encodeToString(APP_NAME.toByteArray(Charsets.UTF_8))

    fun websocketUrl(host: String, secure: Boolean, token: String?): String {
        val scheme = if (secure) "wss" else "ws"
        val port = if (secure) 8002 else 8001
        /**
         * Base64 output can contain '+', '/' and '=', which would be misread in a query string
         * unless percent-encoded.
         */
        val name = urlEncode(appNameBase64())
        return buildString {
            append("$scheme://$host:$port$CHANNEL?name=$name")
            // A null or blank token adds no token parameter at all, rather than an empty one.
            if (!token.isNullOrBlank()) append("&token=${urlEncode(token)}")
        }
    }

    /**
     * Option is sent as the string "false", not a JSON boolean.
     */
    fun remoteKey(key: String, cmd: KeyCmd = KeyCmd.Click): String =
        JSONObject()
            .put("method", "ms.remote.control")
            .put("params", JSONObject()
                .put("Cmd", cmd.wire)
                .put("DataOfCmd", key)
                .put("Option", "false")
                .put("TypeOfRemote", "SendRemoteKey"))
            .toString()

    /** SendInputString: base64 of the UTF-8 text. */
    fun inputString(text: String): String {
        // Here Cmd carries the payload and DataOfCmd names its encoding, the opposite of how
        // remoteKey uses those two fields.
        val b64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("method", "ms.remote.control")
            .put("params", JSONObject()
                .put("Cmd", b64)
                .put("DataOfCmd", "base64")
                .put("TypeOfRemote", "SendInputString"))
            .toString()
    }

    /** SendInputEnd: ends the input string sent with SendInputString. */
    fun inputEnd(): String =
        JSONObject()
            .put("method", "ms.remote.control")
            .put("params", JSONObject().put("TypeOfRemote", "SendInputEnd"))
            .toString()

    /** Full send sequence: InputString, InputEnd, then optional KEY_ENTER. */
    fun textSequence(text: String, pressEnter: Boolean): List<String> = buildList {
        // Each element is a separate frame and must be sent in list order, so the end marker and
        // Enter follow the text.
        add(inputString(text))
        add(inputEnd())
        if (pressEnter) add(remoteKey("KEY_ENTER"))
    }

    /** ms.channel.emit -> "ed.installedApp.get" to query the installed/runnable app list. */
    fun installedAppsQuery(): String =
        JSONObject()
            .put("method", "ms.channel.emit")
            .put("params", JSONObject()
                .put("event", "ed.installedApp.get")
                .put("to", "host"))
            .toString()

    /** ms.application.start -> launch by appId. */
    @Throws(JSONException::class)
    fun applicationStart(appId: String): String =
        JSONObject()
            .put("method", "ms.application.start")
            .put("params", JSONObject().put("id", appId))
            .toString()

    /**
     * Outcome of a launch attempt. `true` = accepted, `false` = rejected or `ms.error`,
     * `null` = unrelated frame.
     */
    fun parseLaunchReply(raw: String, appId: String): Boolean? {
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return null
        }
        val params = json.optJSONObject("params")
        // A blank top-level "event" counts as missing, so the value from params.event is used
        // instead.
        val event = json.optString("event").ifBlank { params?.optString("event").orEmpty() }
        val method = json.optString("method")
        // Frames of any other kind return null, so a caller can skip unrelated traffic while
        // waiting for the launch outcome.
        val isLaunchAck = event == "ed.apps.launch" ||
            method == "ms.application.start" ||
            event == "ms.application.start" ||
            event == "ms.error" ||
            method == "ms.error"
        if (!isLaunchAck) return null
        // Error frames return false before any id check, so an ms.error arriving during the wait
        // counts as failure for this appId.
        if (event == "ms.error" || method == "ms.error") return false
        // The payload is taken from top-level data, then params.data, and finally params itself.
        val data = json.optJSONObject("data") ?: params?.optJSONObject("data") ?: params
        val ids = listOf(
            json.optString("id"),
            data?.optString("id").orEmpty(),
            data?.optString("appId").orEmpty(),
            data?.optString("app_id").orEmpty(),
        )
        // Frames without any id are accepted; otherwise the id must match.
        val matchesApp = ids.none { it.isNotBlank() } || appId in ids
        // A frame whose ids differ is still accepted when the raw text contains appId anywhere,
        // for example inside a nested field that the id list does not check.
        if (!matchesApp && !raw.contains(appId)) return null
        val result = data?.opt("result")
        // result may arrive as a boolean or as a string, so both forms of false are checked.
        if (result == false || result == "false") return false
        val status = data?.optString("status")?.lowercase().orEmpty()
        if (status == "failed" || status == "fail" || status == "error") return false
        if (data?.has("error") == true && !data.isNull("error")) return false
        // A missing code defaults to 200. A code of 404 returns false, while 302 passes through to
        // true.
        val code = data?.optInt("code", 200) ?: 200
        if (code >= 400) return false
        return true
    }

    /** ms.channel.emit -> "ed.apps.launch" with the given action type and metaTag. */
    fun launchApp(appId: String, actionType: String = "DEEP_LINK", metaTag: String = ""): String =
        JSONObject()
            .put("method", "ms.channel.emit")
            .put("params", JSONObject()
                .put("event", "ed.apps.launch")
                .put("to", "host")
                .put("data", JSONObject()
                    .put("action_type", actionType)
                    .put("appId", appId)
                    .put("metaTag", metaTag)))
            .toString()

    /** ms.channel.emit -> "ed.apps.icon" to fetch the TV's stored icon path for a specific app id. */
    fun appIconQuery(appId: String): String =
        JSONObject()
            .put("method", "ms.channel.emit")
            .put("params", JSONObject()
                .put("event", "ed.apps.icon")
                .put("to", "host")
                .put("data", JSONObject().put("appId", appId)))
            .toString()

    /** Extracts the TV's `iconPath` for the queried appId. */
    fun parseAppIcon(raw: String): AppIcon? {
        // The frame is parsed once here to read the event and again below to reach data, so
        // invalid JSON returns null at this first step.
        val event = parseIncoming(raw)?.event ?: return null
        if (event != "ed.apps.icon") return null
        val json = try { JSONObject(raw) } catch (_: Exception) { return null }
        val data = json.optJSONObject("data")
            ?: json.optJSONObject("params")?.optJSONObject("data")
            ?: return null
        // Both an icon path and an app id are required; if either is missing, the result is null.
        val path = data.optNullableString("iconPath") ?: data.optNullableString("icon") ?: return null
        val appId = data.optNullableString("appId") ?: data.optNullableString("app_id") ?: return null
        return AppIcon(appId, path)
    }

    fun parseIncoming(raw: String): Incoming? {
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return null
        }
        val params = json.optJSONObject("params")
        val event = json.optString("event").ifBlank { params?.optString("event").orEmpty() }
        val data = json.optJSONObject("data") ?: params?.optJSONObject("data")
        val token = extractToken(data)
        // The app list is extracted only for installed-app replies, so other events never carry an
        // apps list, even an empty one.
        val apps = if (event == "ed.installedApp.get") extractApps(data) else null
        return Incoming(event, token, apps)
    }

    /** Parses a DeviceInfo JSON into name, model and normalized MAC; null when none of them is present. */
    fun parseDeviceInfo(raw: String): DeviceInfo? {
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return null
        }
        // Fields may sit under a "device" object or directly at the top level, and name
        // additionally falls back to the top level.
        val device = json.optJSONObject("device") ?: json
        val name = device.optNullableString("name") ?: json.optNullableString("name")
        // Prefer "modelName", fall back to "model".
        val model = device.optNullableString("modelName") ?: device.optNullableString("model")
        // "wifiMac" first, then "mac", then a nested search for either key.
        val macRaw = device.optNullableString("wifiMac")
            ?: device.optNullableString("mac")
            ?: findString(json, setOf("wifiMac", "mac"))
        if (name == null && model == null && macRaw == null) return null
        // Only treat as a TV payload if it is samsung-ish OR carries at least one identifying field.
        val type = (device.optNullableString("type") ?: json.optNullableString("type") ?: "").lowercase()
        if (!type.contains("samsung") && macRaw == null && model == null && name == null) return null
        // The MAC is normalized only when one was found, so a missing MAC stays null in
        // DeviceInfo.
        return DeviceInfo(name, model, macRaw?.let(WolPacket::normalizeMac))
    }

    /** Depth-first search for the first value stored under any of [keys], including nested objects. */
    private fun findString(node: JSONObject, keys: Set<String>): String? {
        // Which match is returned first depends on node's key iteration order, because the search
        // stops at the first hit.
        val iterator = node.keys()
        while (iterator.hasNext()) {
            val k = iterator.next()
            // Null values are skipped both as matches and as places to descend into.
            if (node.isNull(k)) continue
            if (k in keys) {
                node.optNullableString(k)?.let { return it }
            }
            val child = node.opt(k)
            // Only nested objects are searched; values inside arrays are never examined.
            if (child is JSONObject) {
                findString(child, keys)?.let { return it }
            }
        }
        return null
    }

    private fun extractToken(data: JSONObject?): String? {
        if (data == null) return null
        // A top-level token wins over one nested a further level down under "data".
        data.optNullableString("token")?.let { return it }
        // The token may also be nested one level deeper.
        data.optJSONObject("data")?.optNullableString("token")?.let { return it }
        return null
    }

    private fun extractApps(data: JSONObject?): List<TvApp> {
        if (data == null) return emptyList()
        // The list is read from "data", or from "apps" when "data" is not an array. A list missing
        // under both keys gives an empty list, not null.
        val arr: JSONArray = data.optJSONArray("data") ?: data.optJSONArray("apps") ?: return emptyList()
        val out = ArrayList<TvApp>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped instead of failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            // Entries without any app id are dropped. The name falls back to the id itself, and
            // the icon may stay null.
            val appId = o.optNullableString("appId") ?: o.optNullableString("app_id") ?: continue
            val name = o.optNullableString("name") ?: o.optNullableString("appName") ?: appId
            val icon = o.optNullableString("iconPath") ?: o.optNullableString("icon")
            out += TvApp(appId, name, icon)
        }
        return out
    }

    /**
     * URLEncoder encodes spaces as '+', which is form encoding and not %20.
     */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())
}
