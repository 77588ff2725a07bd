package com.prinono.samsungtvremote.net

/**
 * Diagnostics from one HTTP call: the method and URL used, the response code or error,
 * and the response body when one was read.
 */
data class HttpAttempt(
    val method: String,
    val url: String,
    val code: Int?,
    val error: String?,
    val body: String? = null,
    val installed: Boolean = false
)
