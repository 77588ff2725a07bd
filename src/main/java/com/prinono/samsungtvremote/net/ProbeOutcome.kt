package com.prinono.samsungtvremote.net

import com.prinono.samsungtvremote.core.TvApp

/** Result of an app-listing attempt: the apps plus whether the TV was reached. */
data class ProbeOutcome(
    val apps: List<TvApp>,
    val reached: Boolean,
    /** Per-URL results of the attempts made. */
    val attempts: List<HttpAttempt>
)
