/*
 * Extension functions on RemoteViewModel that send a Wake-on-LAN packet to the subnet broadcast
 * address, then switch to Dispatchers.Main to post a banner naming the TV or reporting that
 * sending failed.
 */
package com.prinono.samsungtvremote

import android.app.Application
import com.prinono.samsungtvremote.core.SavedTv
import com.prinono.samsungtvremote.net.NetworkInfo
import com.prinono.samsungtvremote.net.WakeOnLan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the wake packet for [tv] and reports the result on the main thread. */
internal suspend fun RemoteViewModel.wake(mac: String, tv: SavedTv) {
    try {
        WakeOnLan.wake(mac, NetworkInfo.subnetBroadcast(getApplication<Application>()))
        withContext(Dispatchers.Main) { wakeResult(tv) }
    } catch (_: Exception) {
        // Any exception, including one from resolving the broadcast address, becomes this generic
        // banner.
        withContext(Dispatchers.Main) { banner("Couldn't send the wake packet.") }
    }
}

/** Handles a successful wake packet send (UI thread). */
private fun RemoteViewModel.wakeResult(tv: SavedTv) {
    announceWake(this, tv)
}
