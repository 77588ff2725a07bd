/*
 * Holds one saved TV's identity, host address and optional MAC, token and model details.
 */
package com.prinono.samsungtvremote.core

data class SavedTv(
    val id: String,
    val name: String,
    val host: String,
    val mac: String? = null,
    val token: String? = null,
    val secure: Boolean = true,
    val model: String? = null,
    val customName: Boolean = false,
)
