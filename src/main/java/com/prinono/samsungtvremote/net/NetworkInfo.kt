/*
 * Reads the active network's link properties to find this device's first routable IPv4 address.
 * subnetBroadcast builds on that lookup, so both return null when there is no active network or no
 * suitable address.
 */
package com.prinono.samsungtvremote.net

import android.content.Context
import android.net.ConnectivityManager
import com.prinono.samsungtvremote.core.Hosts
import java.net.Inet4Address

/** Local network details, such as this device's IPv4 address and subnet broadcast address. */
object NetworkInfo {

    /**
     * This device's active IPv4 address, skipping loopback and link-local, or null when
     * there is no usable network.
     */
    fun localIpv4(context: Context): String? {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            ?: return null
        val props = cm.activeNetwork?.let { cm.getLinkProperties(it) } ?: return null
        // IPv6 addresses are dropped, then the first address that is neither loopback nor
        // link-local wins, so a 169.254.x.x address is skipped.
        return props.linkAddresses
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.hostAddress
    }

    /**
     * The directed-broadcast address for this device's subnet, assuming a /24.
     * The last octet is forced to 255.
     */
    fun subnetBroadcast(context: Context): String? {
        val ip = localIpv4(context) ?: return null
        if (!Hosts.isIpv4(ip)) return null
        return ip.substringBeforeLast('.') + ".255"
    }

    /**
     * The address SSDP searches and limited-broadcast wake packets go to: [fixed], unless the
     * "samsungtvremote.lan" system property names another one (a run points it at one machine).
     */
    fun lanTarget(fixed: String): String = System.getProperty("samsungtvremote.lan") ?: fixed
}
