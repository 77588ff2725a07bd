/*
 * Labels the refresh control, reading "Refreshing" while ui.appsRefreshing is true and "Refresh"
 * otherwise.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.prinono.samsungtvremote.RemoteUi

@Composable
internal fun RefreshLabel(ui: RemoteUi) {
    Text(if (ui.appsRefreshing) "Refreshing" else "Refresh")
}
