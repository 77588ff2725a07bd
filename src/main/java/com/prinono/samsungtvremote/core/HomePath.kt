/*
 * One navigation route: key names to press, optionally through search.
 */
package com.prinono.samsungtvremote.core

data class HomePath(
    val keys: List<String> = emptyList(),
    val useSearch: Boolean = false
)
