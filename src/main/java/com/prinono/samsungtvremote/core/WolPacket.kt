/*
 * Reads a MAC address written with colons, dashes, dots or nothing between the bytes, builds the
 * Wake-on-LAN magic packet for it; net.WakeOnLan sends it.
 */
package com.prinono.samsungtvremote.core

import com.prinono.samsungtvremote.net.WakeOnLan

object WolPacket {

    /** Returns the address as AA:BB:CC:DD:EE:FF, or null when it does not hold 12 hex digits. */
    fun normalizeMac(mac: String): String? {
        val hex = mac.trim().replace(Regex("[:\\-.\\s]"), "")
        if (!hex.matches(Regex("[0-9A-Fa-f]{12}"))) return null
        return hex.uppercase().chunked(2).joinToString(":")
    }

    /** Six 0xFF bytes followed by the six MAC bytes sixteen times (102 bytes). */
    fun magicPacket(mac: String): ByteArray {
        val normalized = normalizeMac(mac) ?: throw IllegalArgumentException("Bad MAC address: $mac")
        val bytes = normalized.split(":").map { it.toInt(16).toByte() }
        return ByteArray(6) { 0xFF.toByte() } + (0 until 16).flatMap { bytes }.toByteArray()
    }
}
