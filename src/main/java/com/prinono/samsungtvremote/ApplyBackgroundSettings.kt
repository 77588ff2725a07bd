/*
 * Commits an imported background: it saves the URI, size limit and pure-black flag to settings,
 * then marks the UI ready and not busy, and increments backgroundRevision.
 */
package com.prinono.samsungtvremote

import android.net.Uri
import kotlinx.coroutines.flow.update

private fun applyBackgroundSettings(model: RemoteViewModel, maxDim: Int, target: Uri) {
    model.updateSettings(
        model._ui.value.settings.copy(
            backgroundMaxDimension = maxDim,
            backgroundImageUri = target.toString(),
            backgroundImagePureBlack = true,
        ),
    )
    model._ui.update {
        it.copy(
            backgroundReady = true,
            backgroundRevision = it.backgroundRevision + 1,
            backgroundBusy = false,
            legacyBackgroundNotice = false,
        )
    }
}
