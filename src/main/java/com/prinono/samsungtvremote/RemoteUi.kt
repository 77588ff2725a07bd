/*
 * Holds one immutable snapshot of everything the remote's screens show: discovery results, saved
 * TVs, connection state, app lists, Home-key learning, background and update status. Every field
 * has a default, so a no-argument instance is the starting state: the Discover screen, an Idle
 * connection, and empty lists. Because it is a data class, a change means building a new instance
 * with copy. The two derived getters are recomputed on each read, so they always reflect saved,
 * activeId and connection.
 */
package com.prinono.samsungtvremote

import com.prinono.samsungtvremote.core.AppSettings
import com.prinono.samsungtvremote.core.GamepadMap
import com.prinono.samsungtvremote.core.HomeBarMacro
import com.prinono.samsungtvremote.core.HomePath
import com.prinono.samsungtvremote.core.SavedTv
import com.prinono.samsungtvremote.core.TvApp
import com.prinono.samsungtvremote.core.UpdateManifest
import com.prinono.samsungtvremote.net.ConnectionState
import com.prinono.samsungtvremote.net.DiscoveredTv

data class RemoteUi(
    val screen: Screen = Screen.Discover,
    val scanning: Boolean = false,
    val discovered: List<DiscoveredTv> = emptyList(),
    val saved: List<SavedTv> = emptyList(),
    val connection: ConnectionState = ConnectionState.Idle,
    val activeId: String? = null,
    val apps: List<TvApp> = emptyList(),
    val browserApps: List<TvApp> = emptyList(),
    val missingApps: List<TvApp> = emptyList(),
    val browserMissing: Boolean = false,
    val appsLoaded: Boolean = false,
    val appsRefreshing: Boolean = false,
    val appsStatus: String? = null,
    val installedAppIds: List<String> = emptyList(),
    val diagnostics: List<String> = emptyList(),
    val diagnosticsOpen: Boolean = false,
    val hiddenApps: List<TvApp> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val mapping: Map<Int, String> = GamepadMap.defaults(),
    val gameMode: Boolean = false,
    val banner: String? = null,
    val localIp: String? = null,
    val hasBackground: Boolean = false,
    val backgroundRevision: Int = 0,
    val importingBackground: Boolean = false,
    /** Prompts a "pick a higher-resolution image" tip. */
    val suggestSharperBackground: Boolean = false,
    val updateOffer: UpdateManifest? = null,  // a newer release is available
    val updateProgress: Float? = null,
    val updateNeedsPermission: Boolean = false, // user must allow installs
    val launchStatus: String? = null,
    /** Home navigation-bar helper state, null when inactive. */
    val homeBarTeach: HomeBarTeach? = null,
    /** Learned Home-key paths. */
    val homePaths: Map<String, HomePath> = emptyMap(),
    /** Route Home presses through the navigation bar. */
    val alwaysUseHomeBar: Boolean = true,
    /** Nav-bar appear delay, ms. */
    val homeBarDelayMs: Long = HomeBarMacro.DEFAULT_DELAY_MS,
    /** Home settle window, ms. */
    val homeSettleMs: Long = HomeBarMacro.DEFAULT_SETTLE_MS,
) {
    // Returns the first saved TV whose id equals activeId. It is null when activeId is null or
    // when no saved entry has that id, for example after that TV is removed from saved. If two
    // entries share an id, the earlier one wins.
    val active: SavedTv? get() = saved.firstOrNull { it.id == activeId }
    // True only while connection is the Connected state. Because it is derived from connection, it
    // can never disagree with it.
    val connected: Boolean get() = connection is ConnectionState.Connected
}
