/*
 * Keeps saved TVs, settings, the controller mapping, per-TV app libraries and Home bar profiles
 * as JSON strings in one SharedPreferences file, each written through its codec. Hosts whose REST
 * API did not answer are remembered only for the life of this store.
 */
package com.prinono.samsungtvremote.data

import android.content.Context
import com.prinono.samsungtvremote.core.AppLibrary
import com.prinono.samsungtvremote.core.AppLibraryCodec
import com.prinono.samsungtvremote.core.AppSettings
import com.prinono.samsungtvremote.core.HomeBarCodec
import com.prinono.samsungtvremote.core.HomeBarProfile
import com.prinono.samsungtvremote.core.MappingCodec
import com.prinono.samsungtvremote.core.SavedTv
import com.prinono.samsungtvremote.core.SettingsCodec
import com.prinono.samsungtvremote.core.TvCodec

class LocalStore(context: Context) {
    private val prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE)
    private val restUnavailable = mutableSetOf<String>()

    private fun read(key: String) = prefs.getString(key, "") ?: ""
    private fun write(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun loadTvs(): List<SavedTv> = TvCodec.decode(read("tvs"))
    fun saveTvs(tvs: List<SavedTv>) = write("tvs", TvCodec.encode(tvs))

    fun loadSettings(): AppSettings = SettingsCodec.decode(read("settings"))
    fun saveSettings(settings: AppSettings) = write("settings", SettingsCodec.encode(settings))

    fun loadMapping(): Map<Int, String> = MappingCodec.decode(read("mapping"))
    fun saveMapping(mapping: Map<Int, String>) = write("mapping", MappingCodec.encode(mapping))

    fun loadLibraries(): Map<String, AppLibrary> = AppLibraryCodec.decode(read("libraries"))
    fun saveLibraries(libraries: Map<String, AppLibrary>) = write("libraries", AppLibraryCodec.encode(libraries))

    fun loadHomeBars(): Map<String, HomeBarProfile> = HomeBarCodec.decode(read("home_bars"))
    fun saveHomeBars(profiles: Map<String, HomeBarProfile>) = write("home_bars", HomeBarCodec.encode(profiles))

    fun isRestUnavailable(host: String): Boolean = synchronized(restUnavailable) { host in restUnavailable }
    fun setRestUnavailable(host: String) { synchronized(restUnavailable) { restUnavailable += host } }

    /** When the last update check finished, in epoch milliseconds; 0 before the first one. */
    var lastUpdateCheck: Long
        get() = prefs.getLong("last_update_check", 0L)
        set(value) = prefs.edit().putLong("last_update_check", value).apply()

    /** Where the update manifest is read from; blank (the default) turns update checks off. */
    var updateManifestUrl: String
        get() = read("update_manifest_url")
        set(value) = write("update_manifest_url", value)
}
