/*
 * Points the app's network at this machine for runs and tests under Robolectric: the address
 * Robolectric's network shadow reports becomes this machine's own, and the "samsungtvremote.lan"
 * setting sends SSDP searches and Wake-on-LAN packets here instead of the fixed multicast and
 * broadcast addresses.
 */
package standin

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import org.robolectric.Shadows

object StandInNet {
    /** This machine's first IPv4 address that is neither loopback nor link-local. */
    fun localAddress(): InetAddress =
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .first { it is Inet4Address && !it.isLinkLocalAddress }

    fun pointAppAt(context: Context, address: InetAddress) {
        System.setProperty("samsungtvremote.lan", address.hostAddress!!)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val props = LinkProperties().apply { addLinkAddress(LinkAddress(address, 24)) }
        Shadows.shadowOf(cm).setLinkProperties(cm.activeNetwork, props)
    }
}
