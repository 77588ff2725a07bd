/*
 * Stand-in for a Samsung TV, for runs and tests on one machine (no real TV here). It listens on
 * this machine's address: HTTP /api/v2/ and /api/v2/applications/<id> plus the remote-control
 * WebSocket on 8001 (ws) and 8002 (wss, self-signed; the app's client accepts any certificate), an
 * SSDP responder on UDP 1900 and a Wake-on-LAN listener on UDP 9. A socket without a token waits
 * for Allow and then gets a fresh token in ms.channel.connect; a token it never issued is refused
 * with 401. Every key, text, launch and wake it receives is recorded in [received].
 */
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class StandInTv(val address: InetAddress = StandInNet.localAddress()) : AutoCloseable {
    val host: String = address.hostAddress!!
    val name = "Stand-in TV"
    val model = "QE55STANDIN"
    val mac = "AA:BB:CC:DD:EE:01"

    /** Installed apps: id to name. */
    val apps = linkedMapOf("3201907018807" to "Netflix", "111299001912" to "YouTube")
    /** When false, ed.installedApp.get gets no answer, so the app falls back to the HTTP probe. */
    @Volatile var answerAppList = true
    /** When false, ed.apps.launch gets no answer, so the app uses the Home-bar macro. */
    @Volatile var acknowledgeLaunch = true
    /** When false, a socket without a token waits until [allow] is called. */
    @Volatile var autoAllow = true

    /** Everything received, in order: "key Click KEY_UP", "text hello", "text-end", "launch id", "wake MAC". */
    val received = CopyOnWriteArrayList<String>()
    val tokens = CopyOnWriteArrayList<String>()
    private val waiting = CopyOnWriteArrayList<WebSocket>()

    private val plain = MockWebServer()
    private val secure = MockWebServer()
    private val ssdp = DatagramSocket(null)
    private val wol = DatagramSocket(null)
    @Volatile private var running = true

    init {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
        secure.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
        plain.dispatcher = Routes()
        secure.dispatcher = Routes()
        plain.start(address, 8001)
        secure.start(address, 8002)
        ssdp.reuseAddress = true
        ssdp.bind(InetSocketAddress(address, 1900))
        wol.reuseAddress = true
        wol.bind(InetSocketAddress(9))
        thread(isDaemon = true, name = "standin-ssdp") { answerSearches() }
        thread(isDaemon = true, name = "standin-wol") { recordWakes() }
    }

    /** Presses Allow on the TV for every socket that is waiting, and for later ones. */
    fun allow() = synchronized(waiting) {
        autoAllow = true
        waiting.forEach { issueToken(it) }
        waiting.clear()
    }

    fun keys(): List<String> = received.filter { it.startsWith("key ") }

    override fun close() {
        running = false
        ssdp.close()
        wol.close()
        plain.close()
        secure.close()
    }

    private fun json(body: Any, code: Int = 200) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.url.encodedPath
            return when {
                path.startsWith("/api/v2/channels/") -> {
                    val token = request.url.queryParameter("token")
                    if (token != null && token !in tokens) json(JSONObject().put("error", "unauthorized"), 401)
                    else MockResponse.Builder().webSocketUpgrade(Channel(token)).build()
                }
                path == "/api/v2/" -> json(
                    JSONObject().put("name", name).put("type", "Samsung SmartTV").put(
                        "device",
                        JSONObject().put("name", name).put("modelName", model).put("wifiMac", mac.lowercase()),
                    ),
                )
                path.startsWith("/api/v2/applications/") -> {
                    val id = path.substringAfterLast('/')
                    val appName = apps[id]
                    if (appName == null) json(JSONObject().put("code", 404).put("status", "not_found"), 404)
                    else json(JSONObject().put("id", id).put("name", appName).put("running", false))
                }
                path == "/dmr.xml" -> MockResponse.Builder().addHeader("Content-Type", "text/xml").body(
                    "<root><device><friendlyName>$name</friendlyName><manufacturer>Samsung Electronics</manufacturer>" +
                        "<modelName>$model</modelName></device></root>",
                ).build()
                else -> json(JSONObject().put("code", 404), 404)
            }
        }
    }

    private fun issueToken(socket: WebSocket, token: String = UUID.randomUUID().toString().take(8)) {
        if (token !in tokens) tokens += token
        socket.send(JSONObject().put("event", "ms.channel.connect").put("data", JSONObject().put("token", token)).toString())
    }

    private inner class Channel(private val token: String?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(waiting) {
                when {
                    token != null -> issueToken(webSocket, token)
                    autoAllow -> issueToken(webSocket)
                    else -> waiting += webSocket
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            val params = frame.optJSONObject("params") ?: JSONObject()
            when (frame.optString("method")) {
                "ms.remote.control" -> when (params.optString("TypeOfRemote")) {
                    "SendRemoteKey" -> received += "key ${params.optString("Cmd")} ${params.optString("DataOfCmd")}"
                    "SendInputString" -> received += "text " + String(Base64.getDecoder().decode(params.optString("Cmd")))
                    "SendInputEnd" -> received += "text-end"
                }
                "ms.channel.emit" -> emit(webSocket, params.optString("event"), params.optJSONObject("data") ?: JSONObject())
                "ms.application.start" -> received += "launch " + params.optString("id")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }
    }

    private fun emit(socket: WebSocket, event: String, data: JSONObject) {
        when (event) {
            "ed.installedApp.get" -> if (answerAppList) {
                val list = JSONArray()
                apps.forEach { (id, appName) -> list.put(JSONObject().put("appId", id).put("name", appName)) }
                socket.send(JSONObject().put("event", event).put("data", JSONObject().put("data", list)).toString())
            }
            "ed.apps.icon" -> {
                val id = data.optString("appId")
                socket.send(JSONObject().put("event", event).put("data", JSONObject().put("appId", id).put("iconPath", "/icons/$id.png")).toString())
            }
            "ed.apps.launch" -> {
                val id = data.optString("appId")
                received += "launch $id"
                if (acknowledgeLaunch) {
                    socket.send(JSONObject().put("event", event).put("data", JSONObject().put("appId", id).put("result", true)).toString())
                }
            }
        }
    }

    /** Answers every M-SEARCH with a Samsung description location on this machine. */
    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { ssdp.receive(packet) } catch (_: Exception) { return }
            if (!String(packet.data, 0, packet.length).startsWith("M-SEARCH")) continue
            val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://$host:8001/dmr.xml\r\n" +
                "SERVER: SHP, UPnP/1.0, Samsung UPnP SDK/1.0\r\nST: urn:samsung.com:device:RemoteControlReceiver:1\r\n\r\n").toByteArray()
            ssdp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    /** Records the MAC of every valid magic packet: six 0xFF bytes, then the MAC sixteen times. */
    private fun recordWakes() {
        val buffer = ByteArray(256)
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { wol.receive(packet) } catch (_: Exception) { return }
            val bytes = packet.data.copyOf(packet.length)
            if (bytes.size != 102 || (0 until 6).any { bytes[it] != 0xFF.toByte() }) continue
            val macBytes = bytes.copyOfRange(6, 12)
            if ((1 until 16).any { !bytes.copyOfRange(6 + it * 6, 12 + it * 6).contentEquals(macBytes) }) continue
            received += "wake " + macBytes.joinToString(":") { "%02X".format(it) }
        }
    }
}
