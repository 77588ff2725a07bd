/*
 * Keeps the remote's whole UI state in one StateFlow and carries out what the screens ask for:
 * finding and connecting to a TV, sending keys and held controller input, listing and launching
 * apps, teaching Home bar paths, importing a background photo and fetching updates. Most public
 * methods read the current RemoteUi, act through the socket client, LocalStore or a coroutine, and
 * publish the outcome with _ui.update. Per-TV app libraries and Home bar profiles live in maps
 * keyed by host that are written back to LocalStore when they change. Launch and teach work runs
 * in launchJob, so a new tap cancels the previous one, and teach edits also take teachMutex so
 * presses are applied one at a time.
 */
package com.prinono.samsungtvremote

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prinono.samsungtvremote.core.AppLibrary
import com.prinono.samsungtvremote.core.AppLists
import com.prinono.samsungtvremote.core.AppSettings
import com.prinono.samsungtvremote.core.DeviceInfo
import com.prinono.samsungtvremote.core.Direction
import com.prinono.samsungtvremote.core.GamepadMap
import com.prinono.samsungtvremote.core.HoldEffect
import com.prinono.samsungtvremote.core.HoldTracker
import com.prinono.samsungtvremote.core.HomeBarLibrary
import com.prinono.samsungtvremote.core.HomeBarMacro
import com.prinono.samsungtvremote.core.HomeBarProfile
import com.prinono.samsungtvremote.core.HomePath
import com.prinono.samsungtvremote.core.Hosts
import com.prinono.samsungtvremote.core.SamsungAppCatalog
import com.prinono.samsungtvremote.core.SamsungProtocol
import com.prinono.samsungtvremote.core.SavedTv
import com.prinono.samsungtvremote.core.StickDigitalizer
import com.prinono.samsungtvremote.core.TvApp
import com.prinono.samsungtvremote.core.UpdateManifests
import com.prinono.samsungtvremote.core.WolPacket
import com.prinono.samsungtvremote.core.triggerEdge
import com.prinono.samsungtvremote.data.BackgroundStore
import com.prinono.samsungtvremote.data.LocalStore
import com.prinono.samsungtvremote.net.AppProber
import com.prinono.samsungtvremote.net.ConnectionState
import com.prinono.samsungtvremote.net.DiscoveredTv
import com.prinono.samsungtvremote.net.HttpAttempt
import com.prinono.samsungtvremote.net.LanScanner
import com.prinono.samsungtvremote.net.NetworkInfo
import com.prinono.samsungtvremote.net.SamsungRemoteClient
import com.prinono.samsungtvremote.update.AppUpdater
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Holds the remote's UI state and runs its effects: connection, launching, teaching and input. */
class RemoteViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = LocalStore(app)
    private val scanner = LanScanner(app)
    private val tracker = HoldTracker()
    private val stick = StickDigitalizer()
    /**
     * Running repeat coroutines keyed by remote key name; apply cancels any existing job for a key
     * before storing a new one, so one key never has two repeaters.
     */
    private val repeats = mutableMapOf<String, Job>()
    /**
     * The key each analog source ("hat" or "stick") is holding right now, so holdDirection can
     * release it when the direction changes or returns to centre.
     */
    private val axisKey = mutableMapOf<String, String>()
    /**
     * Whether each analog trigger is currently pressed; the value is fed back into triggerEdge so
     * only a change produces a press or release.
     */
    private var triggerL = false
    private var triggerR = false
    private var scanJob: Job? = null
    private var bannerJob: Job? = null
    /**
     * The single launch or teach coroutine; launchApp, teachApp and dismissTeach cancel it before
     * anything new starts.
     */
    private var launchJob: Job? = null

    internal val client = SamsungRemoteClient(
        viewModelScope,
        object : SamsungRemoteClient.Listener {
            override fun onConnection(state: ConnectionState) {
                _ui.update { it.copy(connection = state) }
                // Each time the socket connects, the TV's secure flag is saved on the active TV,
                // and the app list is fetched unless it is already loaded or a refresh is running.
                if (state is ConnectionState.Connected) {
                    updateActive { it.copy(secure = state.secure) }
                    if (!_ui.value.appsLoaded && !_ui.value.appsRefreshing) refreshApps()
                }
            }

            override fun onToken(token: String) {
                updateActive { it.copy(token = token) }
            }

            // With the token cleared, the next connect for this TV passes no token, which is why
            // the user is told to press Allow.
            override fun onTokenRejected() {
                updateActive { it.copy(token = null) }
                banner("The TV rejected the saved token. Press Allow on the TV.")
            }

            // Only ids from wantedIds count; a reply containing none of them returns early, so it
            // neither replaces lastDiscovered nor completes a refresh waiting on socketApps.
            override fun onApps(apps: List<TvApp>) {
                val wanted = wantedIds()
                val reported = apps.filter { it.id in wanted }
                if (reported.isEmpty()) return
                lastDiscovered = AppLists.collapseCatalog(reported)
                // Completing the deferred hands the list to the refresh coroutine in refreshApps,
                // which then skips the HTTP probe; the takeIf check leaves a deferred that was
                // already completed alone.
                socketApps?.takeIf { !it.isCompleted }?.complete(lastDiscovered)
                publishApps("Found ${visibleApps().size} apps.")
            }

            // Icons arrive per app after the list, so only that app's entry is updated and the
            // current status text is kept.
            override fun onAppIcon(appId: String, path: String) {
                lastDiscovered = lastDiscovered.map { if (it.id == appId) it.copy(iconPath = path) else it }
                publishApps(_ui.value.appsStatus)
            }

            override fun onDeviceInfo(info: DeviceInfo) {
                updateActive { tv ->
                    // A name the user chose, or a blank reported one, keeps the saved name.
                    val reportedName = info.name
                    // Example: a TV the user renamed to Bedroom stays Bedroom whatever name it
                    // reports, while an unrenamed TV takes the reported name; MAC and model keep
                    // their saved values when the report leaves them null.
                    val name = if (tv.customName || reportedName.isNullOrBlank()) tv.name else reportedName
                    tv.copy(name = name, mac = info.mac ?: tv.mac, model = info.model ?: tv.model)
                }
            }
        },
    )

    /** Latest discovered app list, kept raw so a library change can re-run the pipeline. */
    internal var lastDiscovered: List<TvApp> = emptyList()
    /**
     * Result of the last HTTP probe; publishApps lists unavailable apps and sets browserMissing
     * only while this is true.
     */
    internal var lastProbeReached = false
    internal val prober = AppProber()

    /** Bumped for each discovery request so a slow, superseded reply cannot overwrite newer data. */
    internal var refreshGeneration = 0
    /**
     * Cancelled and replaced by each refreshApps call so only one refresh waits at a time.
     */
    private var refreshJob: Job? = null
    /**
     * The deferred the newest refresh waits on; refreshApps swaps in a fresh one each time, so a
     * socket list that arrives late completes only the latest request.
     */
    private var socketApps: CompletableDeferred<List<TvApp>>? = null

    private val updater = AppUpdater(app, store)
    /**
     * Stops a second manifest fetch from starting while one is already running.
     */
    private var checkingUpdate = false
    /**
     * A verified download waiting for install permission; continueInstallIfReady installs it and
     * dismissUpdate drops the reference.
     */
    private var downloadedUpdate: File? = null

    /** App-id libraries, sharded per TV so two sets never leak into each other. */
    private var libraries: Map<String, AppLibrary> = store.loadLibraries()

    /** Per-TV Home bar keystroke profiles, sharded by host like the library. */
    private var homeBars: Map<String, HomeBarProfile> = store.loadHomeBars()

    /** Serialises teach mutations so two presses cannot write the same record at once. */
    private val teachMutex = Mutex()

    /**
     * Seeded synchronously from LocalStore and the current network, so the first frame already
     * shows saved TVs, settings and the controller mapping.
     */
    internal val _ui = MutableStateFlow(
        RemoteUi(
            saved = store.loadTvs(),
            settings = store.loadSettings(),
            mapping = store.loadMapping(),
            localIp = NetworkInfo.localIpv4(app),
            hasBackground = BackgroundStore.exists(app),
        ),
    )
    /**
     * Read-only view for the screens; every change goes through _ui.update inside this class.
     */
    val ui: StateFlow<RemoteUi> = _ui.asStateFlow()

    init {
        // Runs on IO because the check may open the original photo through the content resolver.
        viewModelScope.launch(Dispatchers.IO) { upgradeLegacyBackground() }
    }

    /**
     * A host with nothing stored gets an empty library; it is only saved once updateLibrary
     * changes something for that host.
     */
    private fun libraryFor(host: String) = libraries[host] ?: AppLibrary()

    /**
     * IDs worth asking a TV about: the subscribed catalog apps, the browser, and every app the
     * user has added by hand.
     */
    private fun wantedIds(): Set<String> {
        // Without an active TV only catalog and browser ids are asked for, since custom apps
        // belong to a host's library.
        val host = _ui.value.active?.host
        val library = if (host != null) libraryFor(host) else AppLibrary()
        return buildSet {
            SamsungAppCatalog.subscribed.forEach { addAll(it.ids) }
            addAll(SamsungAppCatalog.browser.ids)
            library.custom.forEach { add(it.id) }
        }
    }

    /**
     * The launcher's tiles: discovered and reported custom apps in the library's order, then the
     * custom apps the TV does not report. Browsers and hidden apps are left out.
     */
    private fun visibleApps(): List<TvApp> {
        val host = _ui.value.active?.host ?: return emptyList()
        val library = libraryFor(host)
        // Example: the TV reports A, C and a browser W, and the library has custom apps C and D
        // with nothing hidden. installedIds is {A, C, W}, shownCustom is [C, D],
        // nonBrowserDiscovered is [A, C], arrange receives only C as custom, and D is appended
        // after the arranged tiles because the TV did not report it.
        val installedIds = lastDiscovered.map { it.id }.toSet()
        val shownCustom = library.custom
            .filter { !SamsungAppCatalog.isBrowser(it.id) && it.id !in library.hidden }
        val nonBrowserDiscovered = lastDiscovered.filter { !SamsungAppCatalog.isBrowser(it.id) }
        // Custom apps that the TV reports get folded into the main list (arranged with other non-browser apps).
        val arranged = AppLists
            .arrange(nonBrowserDiscovered, library.copy(custom = shownCustom.filter { it.id in installedIds }))
            .filter { !SamsungAppCatalog.isBrowser(it.id) }
        // Unreported custom apps keep the library's own order at the end; the browser filter above
        // applies to whatever arrange returns.
        return arranged + shownCustom.filter { custom -> arranged.none { it.id == custom.id } }
    }

    /**
     * Rebuilds every app-related field from lastDiscovered and the active TV's library, so it can
     * run after discovery, an icon, a probe or a library edit without asking the TV again. It also
     * marks the list loaded and ends the refreshing state.
     */
    internal fun publishApps(status: String?) {
        val host = _ui.value.active?.host
        val library = host?.let { libraryFor(it) } ?: AppLibrary()
        val installedIds = lastDiscovered.map { it.id }.toSet()
        // Browsers are reported apart from the tiles, with hidden ids passed so a hidden browser
        // can be left out.
        val browsers = AppLists.browserInstalled(lastDiscovered, library.hidden)
        // Custom apps the TV does not report.
        val missingCustom = library.custom.filter {
            it.id !in installedIds && it.id !in library.hidden && !SamsungAppCatalog.isBrowser(it.id)
        }
        // Only call anything unavailable when the service probe gave us a usable answer.
        val unavailable = if (lastProbeReached) (AppLists.missingSubscribed(installedIds, library.hidden) + missingCustom) else emptyList()
        // Hidden apps keep a readable name: discovered, then custom, then catalog, then the raw id.
        val hiddenApps = library.hidden.map { hiddenId ->
            lastDiscovered.firstOrNull { it.id == hiddenId }
                ?: library.custom.firstOrNull { it.id == hiddenId }
                ?: TvApp(id = hiddenId, name = SamsungAppCatalog.nameFor(hiddenId) ?: hiddenId)
        }

        // visibleApps is evaluated inside the update, so tiles reflect lastDiscovered and the
        // library at this moment. browserMissing is true only when the probe reached the TV, found
        // no browser and no browser id is hidden; distinctBy drops a custom app whose id repeats a
        // missing subscribed app.
        _ui.update {
            it.copy(
                apps = visibleApps(),
                browserApps = browsers,
                missingApps = unavailable.distinctBy { app -> app.id },
                browserMissing = lastProbeReached && browsers.isEmpty() &&
                    SamsungAppCatalog.browser.ids.none { id -> id in library.hidden },
                appsLoaded = true,
                appsRefreshing = false,
                appsStatus = status,
                installedAppIds = lastDiscovered.map { d -> d.id },
                hiddenApps = hiddenApps,
            )
        }
    }

    /** Whether directional/center button releases should be haptic. */
    fun hapticsEnabled(): Boolean = _ui.value.settings.haptics

    /** The running build, for a visible reference line. */
    fun versionLabel(): String = "${updater.installedVersionName()} (${updater.installedVersionCode()})"

    /** Cropped and resampled off the main thread so importing a phone photo cannot stall the UI. */
    fun saveBackground(uri: Uri) {
        // A second pick while an import runs is ignored; importingBackground is cleared on both
        // the success and the failure path below.
        if (_ui.value.importingBackground) return
        _ui.update { it.copy(importingBackground = true, suggestSharperBackground = false) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Save the URI for re-import later; if it is not persistable, the import still runs
                rememberPhotoAccess(uri)
                // import returns the stored image's long side in pixels, which is saved in
                // settings so upgradeLegacyBackground can later tell whether the image is low
                // resolution.
                val longSide = BackgroundStore.import(getApplication<Application>(), uri)
                // Settings and UI flags are written on Main after the file work finishes on IO.
                withContext(Dispatchers.Main) { applyBackgroundSettings(this@RemoteViewModel, longSide, uri) }
            } catch (error: Throwable) {
                // Any Throwable only logs and shows a banner; the background settings are not
                // touched because they are written only after a successful import.
                Log.e("BackgroundStore", "import failed for $uri", error)
                withContext(Dispatchers.Main) { markBackgroundFailed(this@RemoteViewModel, error) }
            }
        }
    }

    fun clearBackground() {
        // Removes the stored file, then resets every background setting; backgroundQualityPrompted
        // returns to false so a later low-resolution image can prompt again.
        BackgroundStore.clear(getApplication<Application>())
        updateSettings(
            _ui.value.settings.copy(
                backgroundDim = 0f,
                backgroundLongSide = 0,
                backgroundSourceUri = null,
                backgroundQualityPrompted = false,
            ),
        )
        _ui.update {
            it.copy(
                hasBackground = false,
                backgroundRevision = it.backgroundRevision + 1,
                suggestSharperBackground = false,
            )
        }
    }

    fun dismissSharperBackgroundPrompt() {
        // Recording the prompt as shown stops upgradeLegacyBackground from offering it again on
        // later starts.
        updateSettings(_ui.value.settings.copy(backgroundQualityPrompted = true))
        _ui.update { it.copy(suggestSharperBackground = false) }
    }

    /**
     * Re-import a low-resolution background from its original photo when that photo is still
     * readable; otherwise, or when the re-import cannot start, offer the user a sharper pick once.
     */
    private suspend fun upgradeLegacyBackground() {
        // Nothing happens without a stored background. The size saved with the file wins over the
        // settings value: a stored long side of 1600 goes on to the re-import, 3000 returns at
        // once.
        val app = getApplication<Application>()
        if (!BackgroundStore.exists(app)) return
        // Backgrounds stored with a long side above 2048 pixels are already sharp enough.
        if ((BackgroundStore.savedLongSide(app) ?: _ui.value.settings.backgroundLongSide) > 2048) return

        // Try to re-import from the saved source URI if available
        val raw = _ui.value.settings.backgroundSourceUri
        // A blank or missing source URI skips straight to the one-time prompt.
        if (!raw.isNullOrBlank()) {
            try {
                // Opening and closing a stream tests that the saved grant still allows reading
                // before the import is started.
                val uri = Uri.parse(raw)
                // Check that we can still open the file
                app.contentResolver.openInputStream(uri)?.close()
                // Re-import on the Main dispatcher, like the user picking a photo
                withContext(Dispatchers.Main) { saveBackground(uri) }
                // saveBackground has launched its own import, so this run ends here even though
                // that import can still fail later.
                return
            } catch (error: Exception) {
                // An exception from parsing or opening the source falls through to the prompt
                // instead of stopping the start-up check.
                Log.w(
                    "BackgroundStore",
                    "Could not re-import the original photo",
                    error,
                )
            }
        }

        // The prompt is offered at most once, until clearBackground resets the flag.
        if (_ui.value.settings.backgroundQualityPrompted) return
        withContext(Dispatchers.Main) { upgradeLegacyBackgroundFlags(this@RemoteViewModel) }
    }

    /** Keep as much of the chosen-document capability as the provider and device permit. */
    private fun rememberPhotoAccess(uri: Uri) {
        // takePersistableUriPermission throws when the provider gave no persistable grant; that is
        // ignored because the import only needs the current grant.
        try {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (ignored: Exception) {
        }
    }

    fun checkForUpdate(force: Boolean) {
        // Returns at once while a check runs or a download is in progress; without force it also
        // waits until the updater says an automatic check is due.
        if (checkingUpdate || _ui.value.updateProgress != null) return
        if (!force && !updater.dueForAutomaticCheck()) return
        checkingUpdate = true
        viewModelScope.launch {
            val manifest = updater.fetchManifest()
            // Cleared before the result is examined, so a failed fetch does not block later
            // checks.
            checkingUpdate = false
            // A failed fetch proves nothing, so it is not recorded as a check.
            if (manifest == null) return@launch
            updater.markChecked()
            // Only a strictly higher version code is offered; an equal code counts as up to date.
            if (manifest.versionCode > updater.installedVersionCode()) {
                _ui.update { it.copy(updateOffer = manifest, updateNeedsPermission = false) }
            } else if (force) {
                // A manual check must never leave the user staring at a button that did nothing.
                banner("You're on the latest version (${updater.installedVersionName()}).")
            }
        }
    }

    fun dismissUpdate() {
        // Forgets the downloaded file reference; the file itself is not deleted here.
        downloadedUpdate = null
        _ui.update { it.copy(updateOffer = null, updateProgress = null, updateNeedsPermission = false) }
    }

    /**
     * Start the download. Only ever called by a tap on the update dialog: nothing downloads, and
     * nothing is offered to the installer, until a person has read the version and its notes.
     */
    fun startUpdateDownload() {
        // There is nothing to download without an offer, and a running download is not restarted.
        val offer = _ui.value.updateOffer ?: return
        if (_ui.value.updateProgress != null) return
        viewModelScope.launch {
            try {
                // A non-null updateProgress also blocks checkForUpdate and a second tap; each exit
                // path below sets it back to null.
                _ui.update { it.copy(updateProgress = 0f) }
                val file = updater.download(offer.apkUrl) { progress ->
                    _ui.update { it.copy(updateProgress = progress) }
                }
                // Verify BEFORE install: a truncated or corrupted file is discarded here,
                // not sent to the installer where it would fail late and opaquely.
                val sha256 = offer.sha256
                // A manifest without a checksum skips verification; on a mismatch the file is
                // deleted and nothing is kept for install.
                if (sha256 != null && !UpdateManifests.sha256Matches(file, sha256)) {
                    file.delete()
                    downloadedUpdate = null
                    _ui.update { it.copy(updateProgress = null) }
                    banner("The download didn't match its checksum, so it was discarded.")
                    return@launch
                }
                // Kept so continueInstallIfReady can install it once the user grants the install
                // permission.
                downloadedUpdate = file
                _ui.update { it.copy(updateProgress = null) }
                when {
                    // Without the permission the UI is told to ask for it; the file waits in
                    // downloadedUpdate.
                    updater.canInstall() -> updater.install(file)
                    else -> _ui.update { it.copy(updateNeedsPermission = true) }
                }
            } catch (error: Exception) {
                _ui.update { state -> state.copy(updateProgress = null) }
                banner("The update download didn't finish.")
            }
        }
    }

    /** Opens Android's per-app Install unknown apps page; returning resumes via the activity. */
    fun openInstallSettings() {
        // Any failure to start the settings activity is ignored.
        runCatching {
            getApplication<Application>().startActivity(updater.unknownSourcesIntent())
        }
    }

    /** Installs only a download that is waiting for the install permission the user just granted. */
    fun continueInstallIfReady() {
        // All three must hold: a downloaded file, an outstanding permission request, and the
        // permission now granted; otherwise nothing changes and the user can still grant it later.
        val file = downloadedUpdate ?: return
        if (!_ui.value.updateNeedsPermission) return
        if (!updater.canInstall()) return
        // The flag is cleared before installing, so a second resume returns early instead of
        // starting the installer again.
        _ui.update { it.copy(updateNeedsPermission = false) }
        runCatching { updater.install(file) }
    }

    fun scan() {
        // A new scan cancels the previous one and empties the list; the local IP is read again
        // because the network may have changed.
        scanJob?.cancel()
        _ui.update {
            it.copy(
                scanning = true,
                discovered = emptyList(),
                localIp = NetworkInfo.localIpv4(getApplication<Application>()),
            )
        }
        scanJob = viewModelScope.launch {
            try {
                // Each TV the scanner reports is merged into the list by host as soon as it
                // arrives.
                scanner.scan { tv ->
                    _ui.update { it.copy(discovered = mergeDiscovered(it.discovered, tv)) }
                }
            } finally {
                // Runs both when the scan finishes and when it is cancelled.
                _ui.update { it.copy(scanning = false) }
            }
        }
    }

    fun connect(host: String, suggestedName: String? = null) {
        // The normalised address shadows the argument and is used for every comparison and save
        // below; null means the input could not be used.
        val host = Hosts.normalizeHost(host)
        if (host == null) {
            banner("Enter the TV's IPv4 address, like 192.168.1.20.")
            return
        }
        // A repeat tap on the TV that is already connected or connecting only returns to the
        // remote; the live connection is not torn down and restarted.
        val current = _ui.value
        // Idle is the only state that counts as not connected, so a TV that is still connecting or
        // waiting for Allow is not restarted either.
        if (current.active?.host == host && current.connection !is ConnectionState.Idle) {
            _ui.update { it.copy(screen = Screen.Remote) }
            return
        }
        // A known host reuses its saved record, token included; a new host gets a fresh id and the
        // suggested name, unless that is blank or just the address, in which case it is named
        // Samsung TV.
        val saved = current.saved.firstOrNull { it.host == host }
            ?: SavedTv(
                id = UUID.randomUUID().toString(),
                name = suggestedName?.takeIf { it.isNotBlank() && it != host } ?: "Samsung TV",
                host = host,
            )
        // Saved before connecting, so the TV is in the list even if the connection fails.
        upsert(saved)
        dropHolds() // a held key from the old controller must not repeat at the new one
        // Called once per connect so a profile stored under an older address moves to the current
        // one before its paths are shown.
        val profile = adoptProfile(saved)
        // A refresh still running for the old TV is cancelled, and its list and probe result are
        // dropped, so neither can be published as this TV's apps.
        refreshJob?.cancel()
        lastDiscovered = emptyList()
        lastProbeReached = false
        // apps, appsLoaded and appsRefreshing are reset so onConnection fetches the new TV's list
        // instead of showing the old one.
        _ui.update {
            it.copy(
                screen = Screen.Remote,
                activeId = saved.id,
                apps = emptyList(),
                appsLoaded = false,
                appsRefreshing = false,
                launchStatus = null,
                homeBarTeach = null,
                homePaths = profile.paths,
                alwaysUseHomeBar = profile.alwaysUseHomeBar,
                homeBarDelayMs = profile.keyDelayMs,
                homeSettleMs = profile.homeSettleMs,
            )
        }
        // The saved token and secure flag are handed to the client for this host.
        client.connect(saved.host, saved.token, saved.secure)
    }

    /**
     * The saved name is passed as the suggestion, which connect only uses when the host is not
     * already saved.
     */
    fun connectSaved(tv: SavedTv) = connect(tv.host, tv.name)

    fun disconnect() {
        // Holds are dropped before the socket closes; gameMode is cleared here because show is not
        // called.
        dropHolds()
        client.disconnect()
        _ui.update { it.copy(screen = Screen.Discover, activeId = null, gameMode = false) }
    }

    fun show(screen: Screen) {
        // Leaving the game screen releases any held keys; gameMode is true only on Screen.Game,
        // and it gates consumeKey and consumeMotion.
        if (screen != Screen.Game) dropHolds()
        _ui.update {
            it.copy(
                screen = screen,
                gameMode = screen == Screen.Game,
            )
        }
    }

    fun back() {
        // Mapping returns to Game, Remote returns to Discover, and Discover has nowhere further
        // back.
        when (_ui.value.screen) {
            Screen.Mapping -> show(Screen.Game)
            Screen.Game, Screen.Apps, Screen.Settings -> {
                // Only a genuinely idle controller returns to Discover; otherwise back goes to the remote.
                if (_ui.value.connection is ConnectionState.Idle && _ui.value.activeId == null) {
                    show(Screen.Discover)
                } else {
                    show(Screen.Remote)
                }
            }
            Screen.Remote -> show(Screen.Discover)
            Screen.Discover -> {}
        }
    }

    fun click(key: String) {
        // One key frame; a failed send shows the not-connected banner.
        send(SamsungProtocol.remoteKey(key), announceFailure = true)
    }

    /**
     * On-screen pad presses go through the same HoldTracker as controller buttons, keyed by the
     * caller's source string; only the down announces a failed send.
     */
    fun padDown(source: String, key: String) = apply(tracker.down(source, key), announceFailure = true)
    fun padUp(source: String, key: String) = apply(tracker.up(source, key), announceFailure = false)

    /** The overflow menu's delayed confirmations: arrive on the main thread with finished text. */
    fun message(text: String) = banner(text)

    fun sendText(text: String, pressEnter: Boolean) {
        // Text is trimmed first, so "  hi " sends "hi" and whitespace-only input sends nothing.
        val normalized = text.trim()
        if (normalized.isEmpty()) {
            banner("Type something first.")
            return
        }
        // Every frame is sent, even after one fails; the result reports whether all arrived.
        var delivered = true
        for (frame in SamsungProtocol.textSequence(normalized, pressEnter)) {
            // send runs before the && so a failed frame does not skip the frames after it.
            delivered = send(frame, announceFailure = false) && delivered
        }
        if (!delivered) banner("Not connected to the TV.")
        else banner(if (pressEnter) "Sent text and Enter." else "Sent text to the TV.")
    }

    /** Launch an app: directly when that has worked on this TV, otherwise over the Home bar. */
    fun launchApp(app: TvApp) {
        val host = _ui.value.active?.host
        // The socket state is logged with the tap to help explain a launch that does nothing.
        val socketOpen = client.isOpen()
        logDiag(
            "Tap ${app.name} host=${host ?: "none"} socket=${if (socketOpen) "open" else "closed"} " +
                "state=${_ui.value.connection}",
        )
        val starting = "Sending Home…"
        // Status and banner are set before the job starts, so the tap shows feedback at once.
        setLaunchStatus(starting)
        banner(starting)
        launchJob?.cancel()
        // The launch runs in its own job so the tap returns at once.
        launchJob = viewModelScope.launch {
            // Cancellation is rethrown so a superseded launch ends quietly; any other error is
            // logged and shown with its class name and message.
            runCatching { runLaunch(app) }.onFailure { error ->
                if (error is CancellationException) throw error
                val message = "Launch error: ${error.javaClass.simpleName} ${error.message ?: "unknown"}"
                logDiag(message)
                setLaunchStatus(message)
                banner(message)
            }
        }
    }

    /** Teach the tile's Home bar path again. */
    fun teachApp(app: TvApp) {
        // Unlike launchApp this always teaches, even when a path is saved or a direct launch has
        // worked.
        logDiag("Re-teach ${app.name}")
        setLaunchStatus("Sending Home…")
        banner("Sending Home…")
        launchJob?.cancel()
        launchJob = viewModelScope.launch {
            runCatching {
                // prepareSession has already shown its message, so a session that cannot open just
                // ends the job.
                if (prepareSession() != null) return@launch
                beginTeach(app)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val message = "Launch error: ${error.javaClass.simpleName} ${error.message ?: "unknown"}"
                logDiag(message)
                setLaunchStatus(message)
                banner(message)
            }
        }
    }

    /**
     * One arrow press. Each press is captured from the state at the moment the press occurs, so
     * successive taps form one sequence instead of multiple candidates built from the same value.
     */
    fun teachDirection(key: String) {
        // Each press runs in its own coroutine; the mutex makes them read and write homeBarTeach
        // one at a time, so two quick taps both land in the path.
        viewModelScope.launch {
            teachMutex.withLock {
                // Presses with no teach, or before Home has settled and ready is set, are ignored.
                val teach = _ui.value.homeBarTeach?.takeIf { it.ready } ?: return@withLock
                // If the socket has dropped, the arrow cannot reach the TV, so it is not captured.
                if (!sessionReady()) {
                    val message = "Not connected. $key was not sent."
                    setLaunchStatus(message)
                    banner(message)
                    logDiag("SEND ERROR $key teach socket not open")
                    return@withLock
                }
                // Send the same arrow immediately, then record it. The delay setting is for replay.
                if (!pressKey(key)) return@withLock
                val next = teach.keys + key
                _ui.update {
                    it.copy(
                        homeBarTeach = teach.copy(keys = next),
                        launchStatus = pathStatus(teach.appName, next),
                    )
                }
            }
        }
    }

    /**
     * Undo one captured arrow. The opposite press is sent FIRST: a failed press leaves both the
     * real screen and the captured path unchanged.
     */
    fun teachUndo() {
        viewModelScope.launch {
            teachMutex.withLock {
                // No teach means nothing to undo; an unready teach or an empty path only gets a
                // status line.
                val teach = _ui.value.homeBarTeach ?: return@withLock
                if (!teach.ready || teach.keys.isEmpty()) {
                    setLaunchStatus("Nothing to undo.")
                    return@withLock
                }
                val last = teach.keys.last()
                // A key with no opposite is removed from the path without sending anything.
                val opposite = HomeBarMacro.opposite(last)
                if (opposite != null) {
                    if (!sessionReady()) {
                        val message = "Not connected. Undo was not sent."
                        setLaunchStatus(message)
                        logDiag("SEND ERROR undo $opposite socket not open")
                        return@withLock
                    }
                    if (!pressKey(opposite)) return@withLock
                    logDiag("UNDO $last by $opposite")
                }
                val next = teach.keys.dropLast(1)
                _ui.update {
                    it.copy(
                        homeBarTeach = teach.copy(keys = next),
                        launchStatus = pathStatus(teach.appName, next),
                    )
                }
            }
        }
    }

    /** Whether the replay types the tile's name into the search the path opens. */
    fun teachSetSearch(enabled: Boolean) {
        // Changes only the pending teach; nothing is saved until teachConfirm.
        val teach = _ui.value.homeBarTeach ?: return
        _ui.update {
            it.copy(homeBarTeach = teach.copy(useSearch = enabled))
        }
    }

    fun teachConfirm() {
        // Keep the teach state untouched when no TV is active: the path cannot be saved for a host.
        viewModelScope.launch {
            teachMutex.withLock {
                val teach = _ui.value.homeBarTeach ?: return@withLock
                val tv = _ui.value.active
                if (tv == null) {
                    setLaunchStatus("Not connected. The path was not saved.")
                    return@withLock
                }
                // savePath clears homeBarTeach, which ends the teach.
                savePath(tv, teach.appId, HomePath(teach.keys, teach.useSearch), teach.appName)
            }
        }
    }

    fun dismissTeach() {
        // Cancelling launchJob stops a beginTeach still waiting on Home, so it cannot publish a
        // ready teach after the dismissal.
        launchJob?.cancel()
        _ui.update { it.copy(homeBarTeach = null) }
    }

    /** Always launch over the Home bar instead of trying a direct launch first. */
    fun setAlwaysUseHomeBar(enabled: Boolean) {
        // Profile settings belong to a TV, so without an active TV the user is told to connect
        // first.
        val tv = _ui.value.active ?: run {
            banner("Connect to a TV first.")
            return
        }
        updateProfile(tv) { it.copy(alwaysUseHomeBar = enabled) }
    }

    /** Retune the delay between the Home bar keys. */
    fun setHomeBarDelay(ms: Long) {
        val tv = _ui.value.active ?: return
        // The delay is clamped by coerceDelay before it is stored.
        updateProfile(tv) { it.copy(keyDelayMs = HomeBarMacro.coerceDelay(ms)) }
    }

    fun setHomeSettle(ms: Long) {
        val tv = _ui.value.active ?: return
        // The settle time is clamped by coerceSettle before it is stored.
        updateProfile(tv) { it.copy(homeSettleMs = HomeBarMacro.coerceSettle(ms)) }
    }

    /** Flip whether a taught tile types its name into the search. */
    fun setPathSearch(appId: String, enabled: Boolean) {
        val tv = _ui.value.active ?: return
        // Only a tile with a saved path can change; an unknown id does nothing.
        val path = profileFor(tv).paths[appId] ?: return
        updateProfile(tv) { it.copy(paths = it.paths + (appId to path.copy(useSearch = enabled))) }
    }

    /**
     * Launch an app, taking the best path proven so far: a direct launch first unless the user
     * has chosen the Home bar, otherwise the saved Home bar path, or a new teach when there is none.
     */
    private suspend fun runLaunch(app: TvApp) {
        // prepareSession has shown why the session is not ready, so the launch just stops.
        if (prepareSession() != null) return
        val tv = _ui.value.active ?: return

        val profile = profileFor(tv)
        // A direct launch is tried first unless the user has chosen the Home bar.
        if (!profile.alwaysUseHomeBar) {
            setLaunchStatus("Trying a direct launch of ${app.name}…")
            banner("Trying a direct launch of ${app.name}…")
            if (directLaunch(app.id)) {
                updateProfile(tv) { it.copy(directAcknowledged = true) }
                setLaunchStatus("Opening ${app.name}.")
                banner("Opening ${app.name}.")
                return
            }
            // The TV ignored the direct launch: use the Home bar from now on.
            updateProfile(tv) {
                // alwaysUseHomeBar goes back on, so later launches skip the direct attempt until the
                // user switches it off again.
                it.copy(alwaysUseHomeBar = true, directAcknowledged = false, directSkipped = true)
            }
            logDiag("Direct launch ignored. Waiting 500ms before the Home key.")
            // The pause comes between the ignored direct launch and the Home key.
            delay(500)
        }

        // The profile is read again because updateProfile above may have replaced it.
        val path = profileFor(tv).paths[app.id]
        if (path == null) {
            beginTeach(app)
            return
        }
        // With a saved path the macro replays it using this TV's delay and settle times.
        runMacro(app.name, path, profileFor(tv))
    }

    /**
     * Make sure the remote socket is open, reconnecting when needed. Returns null when it is
     * ready, otherwise the message that was shown.
     */
    private suspend fun prepareSession(): String? {
        val tv = _ui.value.active
        if (tv == null) {
            val message = "Not connected. No TV is selected, so nothing was sent."
            logDiag(message)
            setLaunchStatus(message)
            banner(message)
            return message
        }
        if (client.isOpen()) {
            // The one good case: reuse the saved socket.
            logDiag("Reusing the open remote socket on ${tv.host} state=${_ui.value.connection}")
            return null
        }
        val reconnecting = "Not connected to ${tv.host}. Reconnecting…"
        setLaunchStatus(reconnecting)
        banner(reconnecting)
        logDiag(reconnecting)
        // Only start a connection when none is in flight; otherwise wait for the running attempt.
        when (_ui.value.connection) {
            is ConnectionState.Connecting,
            is ConnectionState.Reconnecting,
            is ConnectionState.WaitingForAllow,
            -> Unit
            else -> client.connect(tv.host, tv.token, tv.secure)
        }
        // Polls every 100 ms for up to 8 seconds; a socket that opens after 2.3 s ends the wait on
        // the next check, at about 2.4 s.
        val deadline = System.currentTimeMillis() + 8_000
        while (!client.isOpen() && System.currentTimeMillis() < deadline) {
            delay(100)
        }
        if (sessionReady()) {
            logDiag("Reconnected to ${tv.host}. Socket open.")
            return null
        }
        // The message names the reason the state gives: a pending Allow, a reconnect reason, or a
        // plain not-connected.
        val message = when (val state = _ui.value.connection) {
            is ConnectionState.WaitingForAllow -> "Press Allow on the TV. Nothing was sent."
            is ConnectionState.Reconnecting -> "Not connected to ${tv.host}. ${state.reason} Nothing was sent."
            else -> "Not connected to ${tv.host}. Nothing was sent."
        }
        logDiag(message)
        setLaunchStatus(message)
        banner(message)
        return message
    }

    /**
     * Ready means the socket is open; the connection state is not consulted.
     */
    private fun sessionReady(): Boolean = client.isOpen()

    /** Send Home, then leave the live system overview ready for the user's teaching presses. */
    private suspend fun beginTeach(app: TvApp) {
        val tv = _ui.value.active
        // tv may be null here; profileFor then gives an empty profile with its default settle
        // time.
        val settle = profileFor(tv).homeSettleMs
        // Published as not ready first, so arrow presses made while Home is still settling are
        // ignored by teachDirection.
        _ui.update {
            it.copy(
                homeBarTeach = HomeBarTeach(app.id, app.name, ready = false),
                launchStatus = "Sending Home… Teaching ${app.name}.",
            )
        }
        // A failed Home clears the teach; openHome or pressKey has already shown why.
        if (!openHome(settle)) {
            _ui.update { it.copy(homeBarTeach = null) }
            return
        }
        _ui.update {
            it.copy(
                homeBarTeach = HomeBarTeach(
                    app.id,
                    app.name,
                    ready = true,
                ),
                launchStatus = "Press arrows until ${app.name} is highlighted, then That's it.",
            )
        }
    }

    /** Perform the Home bar macro with the profile's timing. */
    private suspend fun runMacro(name: String, path: HomePath, profile: HomeBarProfile) {
        // Delay and settle are clamped again at replay, so a stored value outside the allowed
        // range is still bounded here.
        val delayMs = HomeBarMacro.coerceDelay(profile.keyDelayMs)
        val settleMs = HomeBarMacro.coerceSettle(profile.homeSettleMs)
        logDiag(
            "Home path $name keys=${path.keys.joinToString()} search=${path.useSearch} " +
                "delay=${delayMs}ms settle=${settleMs}ms tv=${profile.tvName ?: profile.host}",
        )
        setLaunchStatus("Sending Home…")
        banner("Sending Home…")
        if (!openHome(settleMs)) return
        setLaunchStatus("Opening $name…")
        banner("Opening $name…")
        // Each arrow is followed by the key delay; a failed press stops the macro with the
        // remaining keys unsent.
        for (key in path.keys) {
            if (!pressKey(key)) return
            delay(delayMs)
        }
        if (path.useSearch) {
            setLaunchStatus("Typing $name…")
            for (frame in SamsungProtocol.textSequence(name, pressEnter = false)) {
                // The end-of-input frame is logged by its own label; every other frame is logged
                // as the name being typed.
                val label = if (frame.contains("SendInputEnd")) "SendInputEnd" else "SendInputString $name"
                if (!sendFrame(label, frame)) return
            }
            delay(delayMs)
        }
        // Enter is pressed in every replay, with or without the search step.
        if (!pressKey("KEY_ENTER")) return
        logDiag("Macro done $name")
        setLaunchStatus("Done.")
        // Keep naming the app: nothing confirms which app is actually on screen.
        banner("Opening $name…")
    }

    /** Press Home, then wait before staking anything on the result being in place. */
    private suspend fun openHome(settleMs: Long): Boolean {
        // A failed Home press returns false at once, before any waiting.
        if (!pressKey("KEY_HOME")) return false
        setLaunchStatus("Sending Home…")
        // The settle is clamped here as well, so a caller's raw value is bounded.
        delay(HomeBarMacro.coerceSettle(settleMs))
        // The socket is checked after the wait, before any further keys are sent.
        if (!sessionReady()) {
            val message = "Not connected after Home. The rest of the keys were not sent."
            logDiag(message)
            setLaunchStatus(message)
            banner(message)
            return false
        }
        return true
    }

    /** Press one key and log the frame. */
    private fun pressKey(key: String): Boolean {
        // The label carries the key and the frame so the diagnostics show exactly what went out.
        val frame = SamsungProtocol.remoteKey(key)
        return sendFrame("$key $frame", frame)
    }

    private fun sendFrame(label: String, frame: String): Boolean {
        // Failures are reported here rather than by send, because launch steps ask send not to
        // announce.
        val sent = send(frame, announceFailure = false)
        if (sent) {
            logDiag("SENT $label")
        } else {
            logDiag("SEND ERROR $label")
            setLaunchStatus("Not connected. $label was not sent.")
            banner("Not connected.")
        }
        return sent
    }

    /**
     * Try a direct launch. Waits for the TV's answer — that echo is the only thing that
     * distinguishes "sent" from "did it".
     */
    private suspend fun directLaunch(appId: String): Boolean {
        // The launch uses DEEP_LINK mode and the reply parser is given this app id to match
        // answers against.
        val frame = SamsungProtocol.launchApp(appId, actionType = "DEEP_LINK")
        logDiag("SENT ed.apps.launch DEEP_LINK $appId $frame")
        val capture = client.sendAndCapture(frame, timeoutMs = 2_000) {
            SamsungProtocol.parseLaunchReply(it, appId)
        }
        if (!capture.sent) {
            logDiag("SEND ERROR direct $appId socket not open")
            return false
        }
        if (capture.frames.isEmpty()) logDiag("RECV direct $appId none")
        else capture.frames.forEach { logDiag("RECV $it") }
        logDiag("ACK direct $appId ${capture.ack ?: "timeout"}")
        // ack stays null when no matching answer arrives within 2 seconds and is logged as
        // timeout; only an ack of true counts as launched.
        return capture.ack == true
    }

    private fun savePath(tv: SavedTv, appId: String, path: HomePath, appName: String) {
        // updateProfile stores the path under the TV's current host and mirrors it into the UI.
        updateProfile(tv) { it.copy(paths = it.paths + (appId to path)) }
        logDiag(
            "Saved path $appName id=$appId keys=${path.keys.joinToString()} " +
                "search=${path.useSearch} tv=${tv.name} host=${tv.host} mac=${tv.mac ?: "none"}",
        )
        _ui.update {
            it.copy(
                homeBarTeach = null,
                launchStatus = "Saved $appName. ${HomeBarMacro.summarize(path)}. Replay presses Enter at the end.",
            )
        }
        banner("Saved $appName.")
    }

    private fun pathStatus(appName: String, keys: List<String>): String {
        // Each key is shown through HomeBarMacro.arrowLabel; an empty path reads "no arrows yet.
        // That's it when <name> is highlighted."
        val steps = if (keys.isEmpty()) "no arrows yet"
        else keys.joinToString(" ") { HomeBarMacro.arrowLabel(it) }
        return "$steps. That's it when $appName is highlighted."
    }

    /** The profile to act on for a possibly null TV. Missing is an empty profile, never an error. */
    private fun profileFor(tv: SavedTv?): HomeBarProfile =
        tv?.let { HomeBarLibrary.findKey(homeBars, it.host, it.mac, it.name)?.let { key -> homeBars[key] } }
            ?: HomeBarProfile()

    /**
     * Bind a TV's saved Home bar profile to its CURRENT address, migrating its old key. Called
     * once per connect so an IP change does not strand everything taught. Returns the profile,
     * or an empty one when this TV has never been taught.
     */
    private fun adoptProfile(tv: SavedTv): HomeBarProfile {
        val key = HomeBarLibrary.findKey(homeBars, tv.host, tv.mac, tv.name) ?: return HomeBarProfile()
        val stored = homeBars[key] ?: return HomeBarProfile()
        val migrated = stored.copy(host = tv.host, mac = tv.mac ?: stored.mac, tvName = tv.name)
        if (key != tv.host || migrated != stored) {
            homeBars = (homeBars + (tv.host to migrated)).let { if (key != tv.host) it - key else it }
            store.saveHomeBars(homeBars)
        }
        // Both branches carry the same content; the copy is returned only when it differs from
        // what was stored.
        return if (key != tv.host || migrated != stored) migrated else stored
    }

    private fun updateProfile(tv: SavedTv, transform: (HomeBarProfile) -> HomeBarProfile) {
        // The transform's result is stamped with the current host and name, with the MAC falling
        // back to the stored one when the TV has none.
        val updated = transform(profileFor(tv)).copy(host = tv.host, mac = tv.mac ?: profileFor(tv).mac, tvName = tv.name)
        // Store under the current address and drop the old key, so an IP change migrates rather than forks.
        val key = HomeBarLibrary.findKey(homeBars, tv.host, tv.mac, tv.name)
        // The old key is dropped only when it differs from the current host, so the profile moves
        // instead of being duplicated.
        homeBars = (homeBars + (tv.host to updated)).let { if (key != null && key != tv.host) it - key else it }
        store.saveHomeBars(homeBars)
        // Only the active TV's settings are mirrored into the UI.
        if (_ui.value.active?.host == tv.host) {
            _ui.update {
                it.copy(
                    homePaths = updated.paths,
                    alwaysUseHomeBar = updated.alwaysUseHomeBar,
                    homeBarDelayMs = updated.keyDelayMs,
                    homeSettleMs = updated.homeSettleMs,
                )
            }
        }
    }

    private fun setLaunchStatus(text: String) = _ui.update { it.copy(launchStatus = text) }

    fun refreshApps() {
        val host = _ui.value.active?.host ?: run { banner("Connect to a TV first."); return }
        // Cancelling the old job and bumping the generation makes any older reply stale; the fresh
        // deferred is the one onApps completes.
        refreshJob?.cancel()
        val generation = ++refreshGeneration
        val installed = CompletableDeferred<List<TvApp>>()
        socketApps = installed
        val name = _ui.value.active?.name ?: "?"
        // requestApps reports whether the request went out; when it did not, the wait below times
        // out before the HTTP probe.
        val socketRequested = client.requestApps()
        val lines = mutableListOf(
            "Refresh TV $name host=$host socket=${if (socketRequested) "open" else "closed"}",
        )
        _ui.update {
            it.copy(
                appsRefreshing = true,
                appsStatus = "Checking which apps the TV reports…",
            )
        }
        refreshJob = viewModelScope.launch {
            // The socket reply is published by the listener; here we only wait for it.
            val reported = withTimeoutOrNull(5_000) { installed.await() }
            // A newer refresh has started, so this one stops without touching state.
            if (generation != refreshGeneration) return@launch
            // onApps has already published the socket list; the REST check may add to it.
            if (reported != null) {
                lines += "Socket reported ${reported.size} apps"
                fetchAppsForRefresh(true, lines, generation, this@RemoteViewModel, host, installed)
                return@launch
            }
            lines += if (socketRequested) "No app list over the socket" else "Socket closed, asking the TV over HTTP"
            val ids = wantedIds()
            // The probe runs on IO with the same wanted ids the socket path filters by.
            val probe = withContext(Dispatchers.IO) { prober.probe(host, ids) }
            if (generation != refreshGeneration) return@launch
            lines += probe.attempts.map { formatAttempt(it) }
            lastProbeReached = probe.reached
            // A probe that did not reach the TV keeps the previous list; only lastProbeReached
            // changes, which empties the unavailable list.
            if (probe.reached) lastDiscovered = AppLists.collapseCatalog(probe.apps)
            rememberDiagnostics(lines)
            publishApps(
                if (probe.reached) "Found ${visibleApps().size} apps."
                else "No reply from the TV.",
            )
        }
    }

    /** Add a custom app by id. Name is user-chosen. Invalid input surfaces a message. */
    fun addCustomApp(name: String, id: String) {
        // Both fields are trimmed and must be non-empty. An existing entry with the same id is
        // replaced and the new entry goes to the end.
        val host = _ui.value.active?.host ?: return
        val trimmedName = name.trim()
        val trimmedId = id.trim()
        if (trimmedName.isEmpty() || trimmedId.isEmpty()) {
            banner("Enter both a name and an app id.")
            return
        }
        updateLibrary(host) { lib ->
            val existing = lib.custom.filter { it.id != trimmedId }
            lib.copy(custom = existing + TvApp(id = trimmedId, name = trimmedName))
        }
        banner("Added $trimmedName.")
        // Refresh so the new tile appears if the device reports it.
        refreshApps()
    }

    /** Hide an app from the launcher. */
    fun hideApp(id: String) {
        val host = _ui.value.active?.host ?: return
        // updateLibrary republishes, so the id also appears in hiddenApps with a readable name.
        updateLibrary(host) { it.copy(hidden = it.hidden + id) }
    }

    /** Show (un-hide) an app. Reverses hiding. */
    fun showApp(id: String) {
        val host = _ui.value.active?.host ?: return
        // Removing the id from hidden puts the app back through the normal tile pipeline.
        updateLibrary(host) { it.copy(hidden = it.hidden - id) }
    }

    /** Move an app one place up or down in the current order, persisted. */
    fun moveApp(id: String, up: Boolean) {
        // Example: tiles [A, B, C] with C moved up saves the order [A, C, B]. The whole visible
        // list is stored as the order, and the first tile cannot move up nor the last move down.
        val host = _ui.value.active?.host ?: return

        val currentApps = _ui.value.apps
        val index = currentApps.indexOfFirst { it.id == id }
        if (index < 0) return
        val targetIndex = if (up) index - 1 else index + 1
        if (targetIndex < 0 || targetIndex >= currentApps.size) return

        val reordered = currentApps.map { it.id }.toMutableList()
        val temp = reordered[index]
        reordered[index] = reordered[targetIndex]
        reordered[targetIndex] = temp

        updateLibrary(host) { it.copy(order = reordered) }
    }

    fun toggleDiagnostics() {
        _ui.update { it.copy(diagnosticsOpen = !it.diagnosticsOpen) }
    }

    /** Newest lines first; the log keeps the latest 200. */
    internal fun rememberDiagnostics(lines: List<String>) {
        // New lines stay in their own order at the top; three lines added to a full 200-line log
        // push out the oldest three.
        _ui.update { it.copy(diagnostics = (lines + it.diagnostics).take(200)) }
    }

    private fun logDiag(line: String) {
        // Same 200-line limit as rememberDiagnostics, for one line.
        _ui.update { it.copy(diagnostics = (listOf(line) + it.diagnostics).take(200)) }
    }

    internal fun formatAttempt(attempt: HttpAttempt): String {
        // The outcome is the HTTP code when there is one, else the error text, else "no response";
        // " installed" is appended when the attempt found the app.
        val outcome = attempt.code?.toString() ?: attempt.error ?: "no response"
        val installed = if (attempt.installed) " installed" else ""
        return "${attempt.method} ${attempt.url} $outcome$installed"
    }

    /** Update the library for a specific TV, persist it, and republish the app list. */
    private fun updateLibrary(host: String, transform: (AppLibrary) -> AppLibrary) {
        // The map is replaced, not edited, and saved before republishing so the tiles follow the
        // stored library.
        val current = libraryFor(host)
        val updated = transform(current)
        libraries = libraries + (host to updated)
        store.saveLibraries(libraries)
        // Re-arrange the cached discovery without re-discovering
        publishApps(_ui.value.appsStatus)
    }

    fun wake(tv: SavedTv) {
        val mac = tv.mac
        // Without a MAC nothing is sent and the user is pointed to Settings.
        if (mac.isNullOrBlank()) {
            banner("This TV has no MAC yet. Add one in Settings.")
            return
        }
        // Any exception from sending counts as failure; the banner is shown back on Main.
        viewModelScope.launch(Dispatchers.IO) { wake(mac, tv) }
    }

    fun rename(id: String, name: String) {
        val clean = name.trim()
        // Blank names are ignored; customName stops onDeviceInfo from overwriting the chosen name.
        if (clean.isNotEmpty()) updateTv(id) { it.copy(name = clean, customName = true) }
    }

    fun setMac(id: String, mac: String) {
        // An address normalizeMac cannot read is refused with an example of the expected form.
        val normalized = WolPacket.normalizeMac(mac)
        if (normalized == null) {
            banner("Enter a MAC address like AA:BB:CC:DD:EE:FF.")
            return
        }
        updateTv(id) { it.copy(mac = normalized) }
        banner("Saved the TV's MAC address.")
    }

    fun forget(id: String) {
        // The record is removed and saved first; if it was active the socket closes and the UI
        // returns to Discover with no apps and an Idle connection.
        val wasActive = _ui.value.activeId == id
        val updated = _ui.value.saved.filterNot { it.id == id }
        store.saveTvs(updated)
        if (wasActive) client.disconnect()
        _ui.update {
            it.copy(
                saved = updated,
                activeId = if (wasActive) null else it.activeId,
                screen = if (wasActive) Screen.Discover else it.screen,
                apps = if (wasActive) emptyList() else it.apps,
                connection = if (wasActive) ConnectionState.Idle else it.connection,
            )
        }
    }

    fun updateSettings(settings: AppSettings) {
        // Saved before publishing, so the stored copy never lags the UI.
        store.saveSettings(settings)
        _ui.update { it.copy(settings = settings) }
    }

    fun setMapping(code: Int, key: String) {
        // Held keys are released first so a hold started under the old mapping cannot keep
        // repeating.
        dropHolds()
        val updated = _ui.value.mapping.toMutableMap().also { it[code] = key }
        store.saveMapping(updated)
        _ui.update { it.copy(mapping = updated) }
    }

    fun resetMapping() {
        dropHolds()
        // Held keys are released before the default mapping replaces the current one.
        val defaults = GamepadMap.defaults()
        store.saveMapping(defaults)
        _ui.update { it.copy(mapping = defaults) }
        banner("Controller mapping reset.")
    }

    /** Returns true when the screen must consume the event. Some keys must keep their Android role. */
    fun consumeKey(event: KeyEvent): Boolean {
        if (!_ui.value.gameMode) return false
        // Back and volume keys are always left to Android.
        if (event.keyCode == KeyEvent.KEYCODE_BACK ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        ) return false
        // Keyboard sources count too, so keyboard keys present in the mapping drive the TV.
        val fromGamepad = event.source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
            event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
            event.source and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD ||
            event.source and InputDevice.SOURCE_KEYBOARD == InputDevice.SOURCE_KEYBOARD
        if (!fromGamepad) return false
        // Unmapped keys fall through to Android.
        val key = GamepadMap.resolve(event.keyCode, _ui.value.mapping) ?: return false
        // Android's own key repeats are consumed but not sent; any repeating comes from the
        // tracker's StartRepeat effects.
        if (event.repeatCount > 0) return true
        // The source includes device id and key code, so the same key on two controllers forms two
        // separate holds.
        val source = "key:${event.deviceId}:${event.keyCode}"
        when (event.action) {
            KeyEvent.ACTION_DOWN -> apply(tracker.down(source, key), announceFailure = true)
            KeyEvent.ACTION_UP -> apply(tracker.up(source, key), announceFailure = false)
        }
        return true
    }

    /** Digitalize axes; only events from a gamepad or joystick may activate the stick. */
    fun consumeMotion(event: MotionEvent): Boolean {
        if (!_ui.value.gameMode) return false
        val gamepadSource = event.source and InputDevice.SOURCE_JOYSTICK ==
            InputDevice.SOURCE_JOYSTICK ||
            event.source and InputDevice.SOURCE_GAMEPAD ==
            InputDevice.SOURCE_GAMEPAD
        if (!gamepadSource) return false
        // The stick gets the deadzone and 55% of it; a deadzone of 0.4 passes 0.4 and 0.22.
        val threshold = _ui.value.settings.stickDeadzone
        holdDirection("hat", hatDirection(
            event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y),
        ))
        holdDirection("stick", stick.update(
            event.getAxisValue(MotionEvent.AXIS_X),
            event.getAxisValue(MotionEvent.AXIS_Y),
            threshold,
            threshold * 0.55f,
        ))
        val mapping = _ui.value.mapping
        // Each trigger takes the larger of its trigger axis and the brake or gas axis, so a value
        // on either one counts.
        val leftTrigger = maxOf(
            event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_BRAKE),
        )
        val rightTrigger = maxOf(
            event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
            event.getAxisValue(MotionEvent.AXIS_GAS),
        )
        updateTrigger("l2", KeyEvent.KEYCODE_BUTTON_L2, leftTrigger, triggerL, mapping) { triggerL = it }
        updateTrigger("r2", KeyEvent.KEYCODE_BUTTON_R2, rightTrigger, triggerR, mapping) { triggerR = it }
        // Every gamepad or joystick motion is consumed in game mode, even when nothing changed.
        return true
    }

    override fun onCleared() {
        // Holds are released and the socket closed when the ViewModel goes away.
        dropHolds()
        client.disconnect()
    }

    private fun holdDirection(source: String, direction: Direction?) {
        // A null direction, or a direction the mapping has no key for, means nothing is held for
        // this source.
        val key = direction?.let { GamepadMap.directionKey(it, _ui.value.mapping) }
        val current = axisKey[source]
        if (current == key) return
        // Example: the stick moves from Up to Right, so the Up key is released under this source
        // and then the Right key is pressed; returning to centre only releases.
        if (current != null) apply(tracker.up(source, current), announceFailure = false)
        if (key != null) {
            axisKey[source] = key
            apply(tracker.down(source, key), announceFailure = true)
        } else {
            axisKey.remove(source)
        }
    }

    private fun updateTrigger(
        source: String,
        keyCode: Int,
        value: Float,
        held: Boolean,
        mapping: Map<Int, String>,
        setHeld: (Boolean) -> Unit,
    ) {
        // triggerEdge returns null when nothing changed, true for a press and false for a release.
        val edge = triggerEdge(value, held) ?: return
        // An unmapped trigger falls back to the default map; getValue throws if the defaults have
        // no entry for the code.
        val key = mapping[keyCode] ?: GamepadMap.defaults().getValue(keyCode)
        setHeld(edge)
        if (edge) apply(tracker.down(source, key), announceFailure = true)
        else apply(tracker.up(source, key), announceFailure = false)
    }

    private fun hatDirection(x: Float, y: Float): Direction? = when {
        // Vertical wins on a diagonal: (0.7, -1) is Up, and values between -0.5 and 0.5 on both
        // axes give no direction.
        y <= -0.5f -> Direction.Up
        y >= 0.5f -> Direction.Down
        x <= -0.5f -> Direction.Left
        x >= 0.5f -> Direction.Right
        else -> null
    }

    private fun apply(effects: List<HoldEffect>, announceFailure: Boolean) {
        // Read once: a mid-hold settings emission must never change one hold's cadence.
        val settings = _ui.value.settings
        effects.forEach { effect ->
            when (effect) {
                is HoldEffect.Send ->
                    send(SamsungProtocol.remoteKey(effect.key, effect.cmd), announceFailure)
                is HoldEffect.StartRepeat -> {
                    // An existing repeater for the key is cancelled before the new one is stored.
                    repeats.remove(effect.key)?.cancel()
                    // The first repeat comes after repeatDelayMs, then one every repeatIntervalMs
                    // until a StopRepeat for the key cancels the job; failed repeats are not
                    // announced.
                    repeats[effect.key] = viewModelScope.launch { repeatKeyLoop(settings, this@RemoteViewModel, effect.key) }
                }
                is HoldEffect.StopRepeat -> { repeats.remove(effect.key)?.cancel() }
            }
        }
    }

    private fun dropHolds() {
        // Releases every tracker hold and resets axis, trigger and stick state, so the next input
        // starts with nothing held.
        apply(tracker.releaseAll(), announceFailure = false); axisKey.clear(); triggerL = false; triggerR = false; stick.reset()
    }

    internal fun send(frame: String, announceFailure: Boolean): Boolean {
        // Only announce when asked: launch and teach report their own failed steps.
        val delivered = client.send(frame)
        // Only callers that ask get the not-connected banner.
        if (!delivered && announceFailure) banner("Not connected to the TV.")
        return delivered
    }

    private fun upsert(tv: SavedTv) {
        val updated = _ui.value.saved.toMutableList()
        // Matches by host or id; a match keeps its stored id while every other field comes from
        // tv, and a new TV goes to the front.
        val index = updated.indexOfFirst { it.host == tv.host || it.id == tv.id }
        if (index >= 0) updated[index] = tv.copy(id = updated[index].id)
        else updated.add(0, tv)
        store.saveTvs(updated)
        _ui.update { it.copy(saved = updated) }
    }

    private fun updateActive(transform: (SavedTv) -> SavedTv) {
        // Does nothing when no TV is active.
        val id = _ui.value.activeId ?: return
        updateTv(id, transform)
    }

    private fun updateTv(id: String, transform: (SavedTv) -> SavedTv) {
        // Unknown ids leave the list unchanged, but it is still saved and published.
        val updated = _ui.value.saved.map { if (it.id == id) transform(it) else it }
        store.saveTvs(updated)
        _ui.update { it.copy(saved = updated) }
    }

    private fun mergeDiscovered(current: List<DiscoveredTv>, found: DiscoveredTv): List<DiscoveredTv> {
        val index = current.indexOfFirst { it.host == found.host }
        if (index < 0) return (current + found).sortedBy { it.host }
        val prior = current[index]
        // Keep a meaningful name over a placeholder or a bare address.
        val merged = prior.copy(
            name = when {
                isMeaningful(prior.name) -> prior.name
                // Example: an earlier reply named the TV by its address and a later one says
                // Living Room, so the later name wins because the earlier one is not meaningful.
                isMeaningful(found.name) -> found.name
                else -> prior.name
            },
            model = prior.model ?: found.model,
            mac = prior.mac ?: found.mac,
        )
        return current.toMutableList().also { it[index] = merged }.sortedBy { it.host }
    }

    /**
     * Meaningful means neither the default placeholder nor an IPv4 address.
     */
    private fun isMeaningful(name: String) = name != "Samsung TV" && !Hosts.isIpv4(name)

    /** Show a transient message; it clears itself unless another message replaced it. */
    internal fun banner(text: String) {
        _ui.update { it.copy(banner = text) }
        // Each new banner cancels the previous timer, so every message gets its full 3.4 seconds.
        bannerJob?.cancel()
        bannerJob = viewModelScope.launch {
            delay(3_400)
            // The text check stops a timer from clearing a different message that replaced this
            // one.
            _ui.update { if (it.banner == text) it.copy(banner = null) else it }
        }
    }
}
