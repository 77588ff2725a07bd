/*
 * Sets legacyBackgroundNotice, which applyBackgroundSettings clears again when a new background is
 * applied.
 */
package com.prinono.samsungtvremote

import kotlinx.coroutines.flow.update

/**
 * Flags the UI state after a legacy background was handled.
 */
private fun upgradeLegacyBackgroundFlags(model: RemoteViewModel) {
    model._ui.update { it.copy(legacyBackgroundNotice = true) }
}
