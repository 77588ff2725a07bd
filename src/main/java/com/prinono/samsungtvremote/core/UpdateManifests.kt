/*
 * Validates an update manifest read from JSON and checks a downloaded file against its SHA-256
 * hash. parse returns null rather than a partial manifest whenever a required field is missing,
 * the URL is not https, or a given hash is malformed. sha256Matches then compares the file's
 * lowercase hex digest with the normalized expected hash.
 */
package com.prinono.samsungtvremote.core

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

object UpdateManifests {
    fun parse(raw: String): UpdateManifest? {
        val o = try { JSONObject(raw) } catch (_: Exception) { return null }
        if (!o.has("versionCode")) return null
        val code = o.optInt("versionCode", -1)
        if (code < 0) return null
        val name = o.optNullableString("versionName") ?: return null
        val apkUrl = o.optNullableString("apkUrl") ?: return null
        if (!apkUrl.startsWith("https://")) return null
        // JSON null notes are treated as empty.
        val notes = if (o.isNull("notes")) "" else o.optString("notes", "")
        val rawSha = o.optNullableString("sha256")
        val sha = if (rawSha == null) {
            null
        } else {
            // A hash that is present but malformed rejects the whole manifest instead of being
            // dropped.
            normalizeSha256(rawSha) ?: return null
        }
        return UpdateManifest(code, name, apkUrl, notes, sha)
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256Matches(file: File, expected: String): Boolean {
        val sha = normalizeSha256(expected) ?: return false
        return sha256(file) == sha
    }

    fun normalizeSha256(raw: String?): String? {
        // After lowercasing, every character that is not a hex digit is stripped, so an uppercase
        // or colon-separated hash still yields 64 characters; any other length yields null.
        val normalized = raw
            ?.lowercase()
            ?.filter { it in '0'..'9' || it in 'a'..'f' }
            .orEmpty()
        return normalized.takeIf { it.length == 64 }
    }
}
