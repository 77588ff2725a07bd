/*
 * Clears busy before the banner, and BackgroundStore.failureMessage picks the banner text from the
 * thrown error.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.data.BackgroundStore
import kotlinx.coroutines.flow.update

/**
 * Clears the busy flag and shows the failure message for a background import.
 */
internal fun markBackgroundFailed(model: RemoteViewModel, e: Throwable) {
    model._ui.update { it.copy(importingBackground = false) }
    model.banner(BackgroundStore.failureMessage(e))
}
