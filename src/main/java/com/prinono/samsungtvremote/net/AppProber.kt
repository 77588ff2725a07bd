/*
 * Asks the TV's REST API (http://host:8001/api/v2/applications/<id>) whether each wanted app is
 * installed, one GET per id. A TV that answers any request counts as reached; when the first
 * request gets no answer at all the remaining ids are not tried.
 */
package com.prinono.samsungtvremote.net

import com.prinono.samsungtvremote.core.AppLists
import com.prinono.samsungtvremote.core.SamsungAppCatalog
import com.prinono.samsungtvremote.core.TvApp
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class AppProber {
    private val http = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    fun probe(host: String, ids: Set<String>): ProbeOutcome {
        val attempts = mutableListOf<HttpAttempt>()
        val apps = mutableListOf<TvApp>()
        for (id in ids) {
            val attempt = get(host, id)
            attempts += attempt
            if (attempt.code == null) break
            if (attempt.installed) {
                AppLists.parseRestApplication(attempt.body ?: "", id, SamsungAppCatalog.nameFor(id) ?: id)?.let(apps::add)
            }
        }
        return ProbeOutcome(apps, attempts.any { it.code != null }, attempts)
    }

    /** One request for the Netflix id, enough to learn whether the REST API answers at all. */
    fun quickProbe(host: String): HttpAttempt = get(host, NETFLIX_ID)

    private fun get(host: String, id: String): HttpAttempt {
        val url = "http://$host:8001/api/v2/applications/$id"
        return try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                val body = response.body.string()
                val installed = response.isSuccessful && AppLists.parseRestApplication(body, id, id) != null
                HttpAttempt("GET", url, response.code, null, body, installed)
            }
        } catch (e: Exception) {
            HttpAttempt("GET", url, null, e.message ?: e.javaClass.simpleName)
        }
    }

    companion object {
        const val NETFLIX_ID = "3201907018807"
    }
}
