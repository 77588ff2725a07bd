/*
 * Builds the magic packet for a MAC address once, then sends it from a single broadcast-enabled
 * UDP socket to each target and port; socket, lookup and send failures propagate as IOException.
 */
package com.prinono.samsungtvremote.net

import com.prinono.samsungtvremote.core.WolPacket
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Sends a Wake-on-LAN magic packet to wake a TV. */
object WakeOnLan {

    /**
     * Broadcasts the magic packet to the limited broadcast address and, when provided, the
     * subnet's directed broadcast, on ports 9 and 7.
     */
    @Throws(IOException::class)
    fun wake(mac: String, subnetBroadcast: String?) {
        val packet = WolPacket.magicPacket(mac)
        // use closes the socket even when a send throws, and any remaining sends are abandoned.
        DatagramSocket().use { socket ->
            socket.broadcast = true
            val targets = buildList {
                add(InetAddress.getByName(NetworkInfo.lanTarget("255.255.255.255")))
                // A null or blank subnet address is skipped, leaving only the limited broadcast;
                // otherwise two targets times two ports give four datagrams.
                if (!subnetBroadcast.isNullOrBlank()) add(InetAddress.getByName(subnetBroadcast))
            }
            for (target in targets) {
                for (port in intArrayOf(9, 7)) {
                    socket.send(DatagramPacket(packet, packet.size, target, port))
                }
            }
        }
    }
}
