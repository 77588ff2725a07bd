/*
 * Sends a key as repeated Click commands: it waits the repeat delay once, then sends at the repeat
 * interval.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.core.AppSettings
import com.prinono.samsungtvremote.core.SamsungProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.repeatKeyLoop(
    settings: AppSettings,
    model: RemoteViewModel,
    key: String,
) {
    delay(settings.repeatDelayMs)
    // Cancelling the scope ends the loop, and delay also throws when cancelled.
    while (isActive) {
        model.send(SamsungProtocol.remoteKey(key, SamsungProtocol.KeyCmd.Click), false)
        delay(settings.repeatIntervalMs)
    }
}
