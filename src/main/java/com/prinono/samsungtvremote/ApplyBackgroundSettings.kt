/*
 * Commits an imported background: it saves the URI and size limit to settings,
 * then marks the UI ready and not busy, and increments backgroundRevision.
 */
package com.prinono.samsungtvremote

import android.net.Uri
import kotlinx.coroutines.flow.update

internal fun applyBackgroundSettings(model: RemoteViewModel, maxDim: Int, target: Uri) {
    model.updateSettings(
        model._ui.value.settings.copy(
            backgroundLongSide = maxDim,
            backgroundSourceUri = target.toString(),
        ),
    )
    model._ui.update {
        it.copy(
            hasBackground = true,
            backgroundRevision = it.backgroundRevision + 1,
            importingBackground = false,
            suggestSharperBackground = false,
        )
    }
}
