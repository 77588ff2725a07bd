/*
 * Manages one WebSocket session to a Samsung TV: connect picks a protocol and URL, OkHttp listener
 * callbacks update connection flags and forward parsed messages, and failures lead either to one
 * try on the other protocol or to a delayed reconnect. Listener callbacks are queued onto the main
 * thread through dispatch, while socket callbacks run on OkHttp threads, so shared fields are read
 * and written from both. Only the socket currently held in socket may change state, so callbacks
 * from replaced sockets are dropped. sendAndCapture adds a temporary waiter that onMessage feeds,
 * which links a sent command to the replies that follow it.
 */
package com.prinono.samsungtvremote.net

import com.prinono.samsungtvremote.core.DeviceInfo
import com.prinono.samsungtvremote.core.SamsungProtocol
import com.prinono.samsungtvremote.core.TvApp
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Owns the Samsung remote-control WebSocket: connect (trying the other protocol once on failure),
 * auto-reconnect with back-off, reuse and report the pairing token, fetch device info, and expose
 * the installed-app list. All listener callbacks are dispatched on the main thread.
 *
 * Lifecycle: bind to a [CoroutineScope] you own; call [disconnect] to tear down.
 */
class SamsungRemoteClient(
    private val scope: CoroutineScope,
    internal val listener: Listener,
) {
    interface Listener {
        fun onConnection(state: ConnectionState)
        fun onToken(token: String)
        /** Server rejected our token (401/403) — caller should clear any saved pairing. */
        fun onTokenRejected()
        fun onDeviceInfo(info: DeviceInfo)
        fun onApps(apps: List<TvApp>)
        /** An installed app's icon reported by the TV (app id and path). */
        fun onAppIcon(appId: String, path: String)
    }

    internal val httpClient: OkHttpClient = run {
        // Accepts any certificate presented by the TV.
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trust), SecureRandom())
        }
        OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trust)
            .hostnameVerifier { _, _ -> true }
            .connectTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Derived from httpClient, so it keeps the same TLS setup and connect timeout. Read and call
     * timeouts of zero disable those limits for the long-lived socket, and the 10-second ping
     * interval is what detects a dead link instead.
     */
    private val socketClient: OkHttpClient =
        httpClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(10, TimeUnit.SECONDS)
            .build()

    @Volatile private var host: String = ""
    @Volatile private var token: String? = null
    @Volatile internal var preferSecure = true
    /**
     * Records which protocol the socket being opened uses. preferSecure takes this value only once
     * onOpen succeeds, so a fallback that works becomes the preferred choice.
     */
    private var currentSecure = true
    internal var triedAlternate = false
    /**
     * Counts reconnects since the last successful open or connect call, and drives the back-off in
     * scheduleReconnect.
     */
    private var attempt = 0
    @Volatile internal var wantConnection = false
    private var reconnectJob: Job? = null

    @Volatile internal var socket: WebSocket? = null
    @Volatile internal var opened = false

    /** Waits for a message accepted by [match] while recording every message received. */
    private class MessageWaiter(
        val match: (String) -> Boolean?,
        val deferred: CompletableDeferred<Boolean>,
        val frames: MutableList<String>,
    )
    /**
     * Guarded by synchronizing on the list itself. onMessage iterates over a copy, so waiters can
     * be added or removed while a message is being delivered.
     */
    private val waiters = mutableListOf<MessageWaiter>()

    /** Result of [sendAndCapture]: whether the frame was written, the ACK, and every message seen. */
    data class SocketCapture(val sent: Boolean, val ack: Boolean?, val frames: List<String>)

    fun connect(host: String, token: String?, secure: Boolean) {
        reconnectJob?.cancel()
        this.host = host
        /**
         * A blank token becomes null, so the URL is built without a token and onOpen reports
         * WaitingForAllow.
         */
        this.token = token?.ifBlank { null }
        this.preferSecure = secure
        wantConnection = true
        attempt = 0
        triedAlternate = false
        open(secure)
        /**
         * Runs alongside the socket open, not after it, using the host value captured in
         * fetchDeviceInfo.
         */
        fetchDeviceInfo()
    }

    fun disconnect() {
        wantConnection = false
        reconnectJob?.cancel()
        val s = socket
        // The field is cleared before close, so the onClosed callback fails the current-socket
        // check and cannot schedule a reconnect.
        socket = null
        s?.close(1000, "bye")
        emit(ConnectionState.Idle)
    }

    /**
     * Both checks are needed: socket is set as soon as open starts, but opened becomes true only
     * in onOpen.
     */
    fun isOpen(): Boolean = opened && socket != null

    fun send(payload: String): Boolean {
        val s = socket ?: return false
        if (!opened) return false
        return s.send(payload)
    }

    /**
     * Send [payload] and wait (up to [timeoutMs]) for an incoming message accepted by [match].
     * Returns whether it was sent, the match result (null on timeout) and every message captured.
     */
    suspend fun sendAndCapture(
        payload: String,
        timeoutMs: Long,
        match: (String) -> Boolean?,
    ): SocketCapture {
        val s = socket
        // If the socket is missing or not yet open, this returns sent=false with no frames and
        // adds no waiter.
        if (s == null || !opened) return SocketCapture(false, null, emptyList())
        val frames = mutableListOf<String>()
        val deferred = CompletableDeferred<Boolean>()
        val waiter = MessageWaiter(match, deferred, frames)
        // The waiter is registered before sending, so a reply that arrives before send returns is
        // still captured.
        synchronized(waiters) { waiters.add(waiter) }
        if (!s.send(payload)) {
            synchronized(waiters) { waiters.remove(waiter) }
            return SocketCapture(false, null, emptyList())
        }
        // match returns null to keep waiting, and true or false to complete. A timeout gives
        // ack=null, but any frames already collected are still returned.
        val ack = withTimeoutOrNull(timeoutMs) {
            deferred.await()
        }
        // Frames keep being added until the waiter is removed on the next line, so the copy is
        // taken under the frames lock.
        val messages = synchronized(frames) { frames.toList() }
        synchronized(waiters) { waiters.remove(waiter) }
        return SocketCapture(true, ack, messages)
    }

    fun requestApps(): Boolean = send(SamsungProtocol.installedAppsQuery())

    internal fun open(secure: Boolean) {
        currentSecure = secure
        opened = false
        val old = socket
        val url = SamsungProtocol.websocketUrl(host, secure, token)
        // The new socket is assigned before the old one is cancelled. Any failure callback from
        // the cancelled socket then fails the current-socket check.
        socket = socketClient.newWebSocket(Request.Builder().url(url).build(), socketListener())
        old?.cancel()
        emit(ConnectionState.Connecting(host))
    }

    private fun socketListener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket != socket) return
            opened = true
            attempt = 0
            triedAlternate = false
            preferSecure = currentSecure
            // Without a token the TV has not approved pairing yet, so the state stays
            // WaitingForAllow until onMessage receives a token.
            val state = if (token.isNullOrBlank()) {
                ConnectionState.WaitingForAllow(host)
            } else {
                ConnectionState.Connected(host, currentSecure)
            }
            emit(state)
            scope.launch { runOnOpen(webSocket, this@SamsungRemoteClient) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket != socket) return
            synchronized(waiters) { waiters.toList() }.forEach { w ->
                synchronized(w.frames) { w.frames.add(text) }
                if (!w.deferred.isCompleted) {
                    // An exception thrown by match is treated like null, so that message neither
                    // completes nor fails the wait.
                    val matched = try { w.match(text) } catch (e: Exception) { null }
                    matched?.let { if (!w.deferred.isCompleted) w.deferred.complete(it) }
                }
            }
            val incoming = SamsungProtocol.parseIncoming(text) ?: return
            // A non-blank token in any message replaces the stored one, which is used for the next
            // URL, and moves the state to Connected.
            incoming.token?.takeIf { it.isNotBlank() }?.let { newToken ->
                token = newToken
                emit(ConnectionState.Connected(host, currentSecure))
                dispatch { listener.onToken(newToken) }
            }
            incoming.apps?.let { apps -> dispatch { listener.onApps(apps) } }
            SamsungProtocol.parseAppIcon(text)?.let { icon ->
                dispatch { listener.onAppIcon(icon.appId, icon.path) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replies with the same code and reason to finish the close handshake, which then
            // leads to onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket != socket) return
            opened = false
            val msg = if (token.isNullOrBlank()) "The TV closed the connection. Press Allow on the TV if it is asking." else "The TV closed the connection."
            scheduleReconnect(msg)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket != socket) return
            opened = false
            val code = response?.code
            // 401 or 403 clears the token and skips the protocol switch, so the next attempt
            // connects without a token.
            if (code == 401 || code == 403) {
                token = null
                dispatch { listener.onTokenRejected() }
            }
            // Try the other protocol once before backing off.
            if (!triedAlternate && code != 401 && code != 403) {
                triedAlternate = true
                open(!currentSecure)
                return
            }
            triedAlternate = false
            val msg = when (code) {
                401, 403 -> "The TV rejected the saved token. Press Allow on the TV."
                else -> "Couldn't reach the TV. Check that it is on and on the same Wi-Fi."
            }
            scheduleReconnect(msg)
        }
    }

    private fun scheduleReconnect(reason: String) {
        // After disconnect, wantConnection is false, so this only reports Idle.
        if (!wantConnection) { emit(ConnectionState.Idle); return }
        attempt += 1
        // 700 shifted left by the attempt count, capped at a shift of 4: attempt 1 waits 1400 ms,
        // 2 waits 2800, 3 waits 5600, and 4 or more waits 11200.
        val delayMs = minOf(15_000L, 700L shl minOf(attempt, 4))
        emit(ConnectionState.Reconnecting(host, attempt, reason))
        // Any pending reconnect is cancelled first, so only the latest back-off timer runs.
        reconnectJob?.cancel()
        reconnectJob = scope.launch { reconnectAfter(delayMs, this@SamsungRemoteClient) }
    }

    private fun fetchDeviceInfo() {
        val h = host
        scope.launch(Dispatchers.IO) { loadDeviceInfo(h, this@SamsungRemoteClient) }
    }

    private fun emit(state: ConnectionState) = dispatch { listener.onConnection(state) }

    /** Run a listener callback on the main thread. */
    internal fun dispatch(block: () -> Unit) {
        // Main.immediate runs the block inline when the caller is already on the main thread, and
        // otherwise posts it to the main thread.
        scope.launch(Dispatchers.Main.immediate) { block() }
    }
}
