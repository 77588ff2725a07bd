/*
 * Draws the edit pencil icon for the apps list, tinted with the theme's primary colour while
 * editing is on and the normal foreground colour otherwise.
 */
package com.prinono.samsungtvremote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun EditIcon(editing: Boolean) {
    Icon(
        Icons.Filled.Edit,
        contentDescription = "Edit apps",
        tint = if (editing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
    )
}
