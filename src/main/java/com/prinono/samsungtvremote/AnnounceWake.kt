/*
 * Shows a banner naming the saved TV that the wake packet targeted.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.core.SavedTv

internal fun announceWake(model: RemoteViewModel, tv: SavedTv) {
    model.banner("Wake packet sent to ${tv.name}.")
}
