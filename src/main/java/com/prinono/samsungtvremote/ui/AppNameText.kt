/*
 * Shows a catalog app's name as text that fills the full width offered by its parent, whatever the
 * name's length.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.prinono.samsungtvremote.core.CatalogApp

@Composable
internal fun AppNameText(app: CatalogApp) {
    Text(
        app.name,
        modifier = Modifier.fillMaxWidth(),
    )
}
