/*
 * Sets suggestSharperBackground, which applyBackgroundSettings clears again when a new background is
 * applied.
 */
package com.prinono.samsungtvremote

import kotlinx.coroutines.flow.update

/**
 * Flags the UI state after a legacy background was handled.
 */
internal fun upgradeLegacyBackgroundFlags(model: RemoteViewModel) {
    model._ui.update { it.copy(suggestSharperBackground = true) }
}
