/*
 * Persisted settings for opening TV apps through the home bar: a key path per app, the target TV's
 * identity, and key and settle timing in milliseconds.
 */
package com.prinono.samsungtvremote.core

data class HomeBarProfile(
    val paths: Map<String, HomePath> = emptyMap(),
    val host: String? = null,
    val mac: String? = null,
    val tvName: String? = null,
    val alwaysUseHomeBar: Boolean = true,
    val directAcknowledged: Boolean = false,
    val directSkipped: Boolean = false,
    val keyDelayMs: Long = HomeBarMacro.DEFAULT_DELAY_MS,
    val homeSettleMs: Long = HomeBarMacro.DEFAULT_SETTLE_MS
)
