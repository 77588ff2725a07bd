package com.prinono.samsungtvremote.net

/** A TV found on the local network. */
data class DiscoveredTv(
    val host: String,
    val name: String,
    val model: String? = null,
    val mac: String? = null
)
