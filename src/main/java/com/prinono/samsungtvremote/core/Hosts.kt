/*
 * Cuts user-typed TV addresses down to a bare IPv4 string and lists neighbouring addresses to
 * scan. normalizeHost strips the scheme, path and port, then uses isIpv4 as its final check, so
 * any input that is not a dotted-quad IPv4 address, such as a hostname, comes back null.
 */
package com.prinono.samsungtvremote.core

object Hosts {
    fun normalizeHost(input: String): String? {
        val value = input.trim()
        if (value.isEmpty()) return null
        val withoutScheme = listOf("https://", "http://", "wss://", "ws://")
            .firstNotNullOfOrNull { prefix ->
                if (value.startsWith(prefix, ignoreCase = true)) {
                    value.substring(prefix.length)
                } else {
                    null
                }
            } ?: value
        // Cut at the first slash, then at any query string that had no slash before it.
        val withoutPath = withoutScheme.substringBefore('/').substringBefore('?')
        // Bracketed IPv6 literals are rejected.
        if (withoutPath.startsWith('[')) return null
        val hostOrPort = withoutPath.substringBefore(':')
        // Any port after the colon is dropped; a hostname fails the check here.
        return hostOrPort.takeIf { isIpv4(it) }
    }

    fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            val number = part.toIntOrNull() ?: return@all false
            // Leading zeros are refused, so "0" passes but "01" does not.
            number in 0..255 && (part.length == 1 || !part.startsWith('0'))
        }
    }

    fun subnetHosts(localIp: String): List<String> {
        if (!isIpv4(localIp)) return emptyList()
        val prefix = localIp.substringBeforeLast('.')
        // Assumes a /24 network, giving up to 253 peers once the local address is left out.
        return (1..254).map { "$prefix.$it" }
            .filter { it != localIp }
    }
}
