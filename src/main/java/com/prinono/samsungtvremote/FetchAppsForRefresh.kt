/*
 * Builds the app list for a refresh from two sources: an optional socket reply awaited on the
 * deferred, and a REST probe of the host. Each step adds a diagnostic line to lines. Results are
 * dropped whenever refreshGeneration has moved past generation, so an older refresh never
 * overwrites a newer one.
 */
package com.prinono.samsungtvremote

import android.security.NetworkSecurityPolicy
import com.prinono.samsungtvremote.core.AppLists
import com.prinono.samsungtvremote.core.SamsungProtocol
import com.prinono.samsungtvremote.core.TvApp
import com.prinono.samsungtvremote.net.AppProber
import com.prinono.samsungtvremote.net.ProbeOutcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchAppsForRefresh(
    askedSocket: Boolean,
    lines: MutableList<String>,
    generation: Int,
    model: RemoteViewModel,
    host: String,
    deferred: CompletableDeferred<List<TvApp>>,
) {
    // Waits at most 3500 ms for the socket list. Null means it was not asked for or timed out.
    val gotSocket = if (askedSocket) withTimeoutOrNull(3500) { deferred.await() } else null
    lines += if (gotSocket != null) "WS ed.installedApp.get ${gotSocket.size} apps" else "WS ed.installedApp.get empty or timed out"
    if (generation != model.refreshGeneration) return

    // A failed policy lookup counts as not permitted, and the result is only logged.
    val cleartextPolicy = try {
        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)
    } catch (e: Exception) {
        false
    }
    lines += "cleartext allowed for $host: $cleartextPolicy"

    var restReachable = false
    val restApps = mutableListOf<TvApp>()
    // A host cached as unavailable skips the probe. A probe with no response code marks the host
    // that way.
    if (model.store.isRestUnavailable(host)) {
        lines += "REST skipped, cached unavailable for $host"
    } else {
        val attempt = model.prober.quickProbe(host)
        lines += model.formatAttempt(attempt)
        if (attempt.code == null) {
            model.store.setRestUnavailable(host)
            lines += "REST marked unavailable for $host"
        } else {
            restReachable = true
            if (attempt.installed) {
                AppLists.parseRestApplication(attempt.body ?: "", AppProber.NETFLIX_ID, "Netflix")?.let(restApps::add)
            }
        }
    }

    val combined = AppLists.collapseCatalog((gotSocket ?: emptyList()) + restApps)
    // The TV counts as reached if REST answered or the socket returned at least one app.
    val reached = restReachable || !gotSocket.isNullOrEmpty()
    val result = ProbeOutcome(combined, reached, emptyList())
    if (generation != model.refreshGeneration) return
    model.lastDiscovered = result.apps
    model.lastProbeReached = result.reached
    val count = result.apps.size
    val note = when {
        result.reached && count > 0 -> "TV at $host reported $count of these apps."
        else -> "Tap a card to open the app."
    }
    model.rememberDiagnostics(lines)
    model.publishApps(note)
    // Apps with no icon path get an icon query, sent after the list is published.
    result.apps.filter { it.iconPath.isNullOrBlank() }.forEach { model.client.send(SamsungProtocol.appIconQuery(it.id)) }
}
