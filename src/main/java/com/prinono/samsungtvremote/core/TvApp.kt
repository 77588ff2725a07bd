/*
 * Pairs an app id and display name with an optional icon path.
 */
package com.prinono.samsungtvremote.core

data class TvApp(
    val id: String,
    val name: String,
    val iconPath: String? = null,
)
