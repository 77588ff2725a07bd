/*
 * The steps SamsungRemoteClient runs in its own coroutines: asking for the app list once the
 * socket opens, reopening it after the back-off delay, and reading the TV's device info over REST.
 */
package com.prinono.samsungtvremote.net

import com.prinono.samsungtvremote.core.SamsungProtocol
import kotlinx.coroutines.delay
import okhttp3.Request
import okhttp3.WebSocket

/** Asks for the installed-app list on a socket that is still the client's current one. */
internal fun runOnOpen(webSocket: WebSocket, client: SamsungRemoteClient) {
    if (webSocket == client.socket && client.opened) client.requestApps()
}

/** Waits [delayMs], then reopens with the protocol that last worked unless disconnect came first. */
internal suspend fun reconnectAfter(delayMs: Long, client: SamsungRemoteClient) {
    delay(delayMs)
    if (client.wantConnection) client.open(client.preferSecure)
}

/** Reads http://host:8001/api/v2/ and reports the name, model and MAC it holds; failures are dropped. */
internal fun loadDeviceInfo(host: String, client: SamsungRemoteClient) {
    val raw = try {
        client.httpClient.newCall(Request.Builder().url("http://$host:8001/api/v2/").build()).execute().use {
            if (it.isSuccessful) it.body.string() else null
        }
    } catch (_: Exception) {
        null
    } ?: return
    val info = SamsungProtocol.parseDeviceInfo(raw) ?: return
    client.dispatch { client.listener.onDeviceInfo(info) }
}
