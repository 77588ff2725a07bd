/*
 * Finds Samsung TVs on the local network by running two searches at once and reporting each hit
 * through a callback. scan runs an SSDP multicast search and a TCP sweep of the subnet in
 * parallel, and returns only when both are done, including the description fetches that the SSDP
 * path starts. Both paths share httpGet and portOpen, which turn every error into null or false.
 * Nothing here removes duplicates, so onFound can see the same TV from both paths, and it can be
 * called from several IO threads at once.
 */
package com.prinono.samsungtvremote.net

import android.content.Context
import android.net.wifi.WifiManager
import com.prinono.samsungtvremote.core.DiscoveryParse
import com.prinono.samsungtvremote.core.Hosts
import com.prinono.samsungtvremote.core.SamsungProtocol
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** UDP SSDP multicast + subnet port 8001/8002 sweep. */
class LanScanner(context: Context) {
    private val appContext = context.applicationContext

    /**
     * coroutineScope waits for both children and for every coroutine launched under them, so scan
     * suspends until the last fetch ends; an exception escaping either child cancels the other.
     */
    suspend fun scan(onFound: (DiscoveredTv) -> Unit) = coroutineScope {
        // Passing this lets the description fetches run under this launch, so they keep going
        // after ssdp's own listening block has returned.
        launch { ssdp(this, onFound) }
        launch { portScan(onFound) }
    }

    internal suspend fun ssdp(scope: CoroutineScope, onFound: (DiscoveredTv) -> Unit) {
        withContext(Dispatchers.IO) {
            val wifi = appContext.getSystemService(WifiManager::class.java)
            // The lock is not reference-counted, so a single release frees it. If acquiring fails,
            // the search still runs without it.
            val lock = wifi?.createMulticastLock("samsung-tv-remote")?.apply { setReferenceCounted(false) }
            try {
                lock?.acquire()
            } catch (_: Exception) {
            }
            // The socket is created unbound so reuseAddress can be set before bind. Port 0 picks
            // an ephemeral port, and the replies come back to that port.
            val socket = DatagramSocket(null)
            try {
                socket.reuseAddress = true
                socket.broadcast = true
                // A short timeout stops receive from blocking for long, so the loop keeps
                // re-checking isActive and the deadline.
                socket.soTimeout = 300
                socket.bind(InetSocketAddress(0))
                val dest = InetAddress.getByName(NetworkInfo.lanTarget("239.255.255.250"))
                // Each search target is sent once. MX: 2 lets responders wait up to 2 s before
                // replying, which is why the window below is 2.6 s.
                for (st in listOf(
                    "ssdp:all",
                    "urn:samsung.com:device:RemoteControlReceiver:1",
                    "urn:dial-multiscreen-org:service:dial:1",
                )) {
                    val msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\nMX: 2\r\n" +
                        "ST: $st\r\n\r\n"
                    val data = msg.toByteArray(Charsets.UTF_8)
                    socket.send(DatagramPacket(data, data.size, dest, 1900))
                }
                val deadline = System.nanoTime() + 2_600_000_000L
                val buf = ByteArray(4096)
                // A timeout only retries. Any other receive error ends the listening phase.
                while (isActive && System.nanoTime() < deadline) {
                    val pkt = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(pkt)
                    } catch (_: SocketTimeoutException) {
                        continue
                    } catch (_: Exception) {
                        break
                    }
                    // The buffer is reused, so the text is copied out before the next receive;
                    // replies longer than 4096 bytes are cut short.
                    val text = String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8)
                    val headers = DiscoveryParse.parseSsdp(text)
                    val lower = DiscoveryParse.headerBlob(headers).lowercase()
                    // This cheap header-only filter keeps replies that look like Samsung or
                    // mention dial, remotecontrol or samsung; generic DIAL devices get through and
                    // are checked again below.
                    if (!DiscoveryParse.isLikelySamsung(headers) && "dial" !in lower && "remotecontrol" !in lower && "samsung" !in lower) continue
                    val packetIp = pkt.address?.hostAddress
                    val location = headers["location"]
                    // Runs in the caller's scope so the description fetch outlives the receive window.
                    scope.launch(Dispatchers.IO) {
                        val xml = location?.let { httpGet(it) }
                        val device = xml?.let { DiscoveryParse.parseDescription(it) }
                        val manufacturer = device?.manufacturer
                        // This stricter check runs after the description is fetched, and a reply
                        // is dropped unless the headers, the XML or the manufacturer show Samsung
                        // or Tizen.
                        if (!DiscoveryParse.isLikelySamsung(headers, xml) && (manufacturer?.contains("samsung", true) != true) && "samsung" !in lower && "tizen" !in lower) {
                            return@launch
                        }
                        // The host comes from the location URL first, then from the sender's IPv4
                        // address; if neither is present, the reply is dropped.
                        val host = location?.let { DiscoveryParse.locationHost(it) } ?: packetIp?.takeIf { Hosts.isIpv4(it) } ?: return@launch
                        onFound(
                            DiscoveredTv(
                                host = host,
                                name = device?.friendlyName ?: "Samsung TV",
                                model = device?.modelName,
                            ),
                        )
                    }
                }
            } catch (_: Exception) {
            } finally {
                socket.close()
                try {
                    if (lock != null && lock.isHeld) lock.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    internal suspend fun portScan(onFound: (DiscoveredTv) -> Unit) {
        coroutineScope {
            val local = NetworkInfo.localIpv4(appContext) ?: return@coroutineScope
            val hosts = Hosts.subnetHosts(local)
            // At most 40 hosts are probed at once. Each permit is held through both port probes
            // and the HTTP fetch.
            val sem = Semaphore(40)
            hosts.map { host ->
                async(Dispatchers.IO) {
                    sem.withPermit {
                        val p8001 = portOpen(host, 8001)
                        val p8002 = portOpen(host, 8002)
                        if (!p8001 && !p8002) return@withPermit
                        // Only port 8001 is queried, so a host with only 8002 open is reported
                        // with the default name.
                        val body = if (p8001) httpGet("http://$host:8001/api/v2/") else null
                        // A null body, from a failed fetch or an 8002-only host, is still
                        // reported. A body without any Samsung marker is rejected.
                        if (body != null && !body.contains("Samsung", true) && !body.contains("Tizen", true) && !body.contains("wifiMac", true)) return@withPermit
                        val info = body?.let { SamsungProtocol.parseDeviceInfo(it) }
                        onFound(
                            DiscoveredTv(
                                host = host,
                                name = info?.name ?: "Samsung TV",
                                model = info?.model,
                                mac = info?.mac,
                            ),
                        )
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * Any failure, such as refusal, timeout or an unresolvable host, counts as closed.
     */
    internal fun portOpen(host: String, port: Int): Boolean = try {
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 280)
        }
        true
    } catch (_: Exception) {
        false
    }

    internal fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 700
            conn.readTimeout = 700
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json, application/xml, text/xml, */*")
            // The whole body is read and then cut to 12000 characters. A non-2xx status throws
            // from inputStream, so the result is null.
            conn.inputStream.bufferedReader().use { it.readText() }.take(12000)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
