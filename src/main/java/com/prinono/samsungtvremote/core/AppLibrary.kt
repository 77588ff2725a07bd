package com.prinono.samsungtvremote.core

/** One TV's personal app library: hand-added apps, what's hidden, and the order. */
data class AppLibrary(
    val custom: List<TvApp> = emptyList(),
    val hidden: Set<String> = emptySet(),
    val order: List<String> = emptyList(),
)
