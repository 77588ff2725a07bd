/*
 * Immutable app record with a key list and two flags defaulting to empty/false.
 */
package com.prinono.samsungtvremote

data class HomeBarTeach(
    val appId: String,
    val appName: String,
    val keys: List<String> = emptyList(),
    val ready: Boolean = false,
    val useSearch: Boolean = false,
)
