package app.renlevo.desktop

import app.renlevo.android.api.ApiErrors
import app.renlevo.android.api.ClientCertificates
import app.renlevo.android.api.PairingErrors
import app.renlevo.android.api.RequestRunner
import app.renlevo.android.model.ApiKeyAuth
import app.renlevo.android.model.AuthHints
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.TlsHints
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.SettingsStore
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.renlevo.android.api.ServerHolder
import app.renlevo.android.api.ServiceHolder
import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.api.AppMode
import app.renlevo.android.model.AudioQuality
import app.renlevo.android.model.AudioSettings
import app.renlevo.android.model.ByteSizes
import app.renlevo.android.model.SavedQueueFile
import app.renlevo.desktop.data.DataDirectories
import app.renlevo.android.model.Track
import app.renlevo.android.model.ListenerSource
import app.renlevo.android.model.PreferredEnrichmentSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.android.model.MediaItem
import app.renlevo.android.model.TrackInfo
import app.renlevo.android.model.UrlNormalizer
import app.renlevo.desktop.data.DownloadManager
import app.renlevo.desktop.data.DownloadRecord
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

// Observable, session-level app state.
class AppState(
    val scope: CoroutineScope,
) {
    private val store = SettingsStore()
    private val secrets = SecretStore()

    /** The HTTP client every server call and download shares; per-server settings are added on top. */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The client of the server signed in to; null while signed out. */
    @Volatile
    var client: SubsonicClient? = null
        internal set

    private val downloads = DownloadManager(
        okHttp = httpClient,
        scope = scope,
        serverKeyProvider = { serverConfig.value?.let { DownloadManager.serverKeyFor(it.baseUrl, it.username) } },
        downloadUrlFor = { track -> client?.downloadUrl(track.id, store.current.quality.downloads) },
        concurrency = { ByteSizes.downloadSlots(null) },
        cacheLimitBytes = { offlineLibrary.cacheLimitBytes() },
        lyricsFor = { track -> client?.getLyrics2(track.id) },
        coversFor = { track -> coverArtUrl(track.coverArtId, 300)?.let { imageLoader.loadImageAsync(it) } },
    )

    /** True each time offline mode is left (and once at start when online). */
    private val networkRestored: Flow<Boolean> = store.settings.map { !it.offlineOnly }.distinctUntilChanged()

    /** Stars and ratings made while offline, sent when the server can be reached again. */
    val syncQueue = SyncQueue({ client }, scope)

    private val urlNormalizer = UrlNormalizer

    val settingsStore: SettingsStore = store
    val downloadEntries: StateFlow<Map<String, DownloadRecord>> = downloads.entries

    init {
        downloads.start()
        // Flush the queued work whenever the flow reports true.
        scope.launch {
            networkRestored.collect { restored ->
                if (restored) {
                    syncQueue.flush()
                }
            }
        }
    }

    // ---- Connection ----
    val serverConfig = MutableStateFlow<ServerConfig?>(null)
    val loggedIn: Flow<Boolean> = store.settings.map { it.loggedIn }

    // ---- Error surfacing ----
    val error = MutableStateFlow<String?>(null)

    // ---- Startup ----
    val startupDestination = MutableStateFlow<StartupDestination?>(null)

    // ---- Server connect ----
    val connecting = MutableStateFlow(false)
    fun connect(form: PairingFormState) {
        scope.launch {
            connecting.value = true
            // If a .p12 / .pfx bundle was picked, verify and import it, and keep its base64
            // so it can be persisted with the server config.
            val certBundle: String? = form.certificatePath?.let { path ->
                val bytes = runCatching { File(path).readBytes() }.getOrNull()
                if (bytes == null ||
                    !ClientCertificates.importP12(ByteArrayInputStream(bytes), form.certificatePassword)
                ) {
                    showConnectError("Could not import. Check the password and that it is a .p12 / .pfx file.", form)
                    connecting.value = false
                    return@launch
                }
                Base64.getEncoder().encodeToString(bytes)
            }
            val baseUrl = urlNormalizer.normalize(form.serverUrl)
            // API-key mode sends an empty username. The real one is filled in only after a
            // successful ping.
            val username = if (form.useApiKey) "" else form.username.trim()
            val credential = if (form.useApiKey) ApiKeyAuth.encode(form.apiKey) else form.password
            val alternateUrl = form.alternateUrl.trim().takeIf { it.isNotBlank() }?.let { urlNormalizer.normalize(it) }
            val config = ServerConfig(
                baseUrl,
                username,
                credential,
                alternateUrl,
                form.toHeadersMap(),
                certBundle,
                if (certBundle != null) form.certificatePassword else null,
            )
            pairingError = null
            pairingStarted = true
            if (form.useApiKey && form.apiKey.isBlank()) {
                showConnectError("Please enter an API key.", form)
                connecting.value = false
                return@launch
            }
            homeNetwork.check(config)
            val start = System.currentTimeMillis()
            var connected = config
            val result = runCatching {
                val response = try {
                    createClient(config).ping()
                } catch (e: ApiErrors.ApiException) {
                    // In API-key mode, error codes 10 and 42 become ApiKeyUnsupported. Every other
                    // ApiException, and any error in password mode, is rethrown unchanged.
                    if (form.useApiKey && (e.code == 10 || e.code == 42)) {
                        throw PairingErrors.ApiKeyUnsupported()
                    }
                    throw e
                }
                if (form.useApiKey) {
                    // In API-key mode the username is read back from the server.
                    val name = runCatching { createClient(config).fetchUsername() }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: throw PairingErrors.MissingUsername()
                    // From here on, later steps use connected, which carries the username the
                    // server reported. The username fetch runs only after ping succeeds. A blank
                    // or failed fetch fails the whole attempt with MissingUsername.
                    connected = config.copy(username = name)
                }
                response
            }
            // The elapsed time covers the ping and, in API-key mode, the username fetch too.
            val elapsed = System.currentTimeMillis() - start
            val failure = result.exceptionOrNull()
            if (failure != null) {
                // Only code 40 counts as an authentication failure for the password hint. Any
                // other code, or a non-API error, gives false.
                val authFailed = (failure as? ApiErrors.ApiException)?.code == 40
                val passwordHint = AuthHints.passwordHint(authFailed, form.password)
                val tls = if (RequestRunner.isTlsFailure(failure)) TlsHints.hintFor(connected.baseUrl) else null
                // The message is chosen in order: connection failure text, then auth text by code,
                // then the exception message, then a fixed fallback.
                val summary = (failure as? ApiErrors.ApiFailure)?.let { ErrorMessages.connectionErrorMessage(it) }
                    ?: (failure as? ApiErrors.ApiException)?.let { ErrorMessages.authErrorMessage(it.code) }
                    ?: failure.message
                    ?: "Could not reach that server."
                val debugLine = RequestRunner.RequestResult.fromError(connected.baseUrl, failure, elapsed)
                    ?.let { ErrorMessages.describeAttempt(it) }
                // The summary, password hint and TLS hint are joined with spaces on the first
                // line. The debug line, if present, goes on the second line, e.g. "Wrong password.
                // Hint." then a new line with the attempt details.
                showConnectError(
                    listOfNotNull(listOfNotNull(summary, passwordHint, tls).joinToString(" "), debugLine)
                        .joinToString("\n"),
                    form,
                    summary,
                    debugLine,
                )
                connecting.value = false
                return@launch
            }
            client = createClient(connected)
            serverConfig.value = connected
            saveCredentials(connected)
            applyServerConfig(connected)
            serverSession.reset()
            // A failure to save tokens is ignored, so it never aborts a connection that has
            // already succeeded.
            runCatching { store.saveTokens(connected) }
            startServerSession(connected)
            onConnected()
            // The update is skipped when the flag is already set.
            if (!store.settings.value.loggedIn) {
                store.update { it.copy(loggedIn = true) }
            }
            connecting.value = false
        }
    }

    fun dismissStartupDestination() {
        startupDestination.value = null
    }

    // ---- Errors ----
    fun setError(msg: String?) {
        error.value = msg
    }

    // ---- Sign-in state the pairing screen shows ----

    /** The sign-in failure to show; null while none. */
    var pairingError by mutableStateOf<String?>(null)
        private set

    /** Set once a sign-in was tried, so the screen can tell a first visit from a retry. */
    var pairingStarted by mutableStateOf(false)
        private set

    /** The short and the debug form of the last failure, for "copy details". */
    var pairingDetails by mutableStateOf<Pair<String?, String?>>(null to null)
        private set

    private fun showConnectError(message: String, form: PairingFormState, summary: String? = null, debugLine: String? = null) {
        pairingError = message
        pairingDetails = (summary ?: message) to (debugLine ?: ErrorMessages.requestFor(form, form.serverUrl, form.username))
        error.value = message
    }

    // ---- Server session ----

    /** Which address of a server answers: the home-network one, when it does, or the primary. */
    private val homeNetwork = HomeNetworkAddress(httpClient)

    /** The client for [config], with its client certificate when it has one, at the address that answers. */
    fun createClient(config: ServerConfig): SubsonicClient =
        SubsonicClient(homeNetwork.addressFor(config), ClientCertificates.apply(httpClient.newBuilder(), config).build())

    fun okHttpClient(): OkHttpClient = httpClient

    private fun saveCredentials(config: ServerConfig) = secrets.save(config)

    internal fun applyServerConfig(config: ServerConfig) {
        ServerHolder.server = config
        ServiceHolder.service = client
    }

    /** What one server session loaded: forgotten when the server changes. */
    val serverSession = ServerSession()

    internal fun startServerSession(config: ServerConfig) {
        serverSession.start(scope, client ?: return, config, store.current.selectedLibraryIds)
    }

    internal fun onConnected() {
        pairingError = null
        scope.launch { playQueueSync.loadResumable() }
        if (store.current.setupWizardPending && !store.current.setupWizardCompleted) {
            startupDestination.value = StartupDestination.SETUP_WIZARD
        }
    }

    /** Signs in again to the server used last, when its credentials were kept. */
    fun reconnectLastServer() {
        val config = secrets.current() ?: return
        client = createClient(config)
        serverConfig.value = config
        applyServerConfig(config)
        startServerSession(config)
    }

    /** Signs out: forgets the client and the kept credentials; the pairing screen shows again. */
    fun signOut() {
        client = null
        serverConfig.value = null
        secrets.clear()
        serverSession.reset()
        ServerHolder.server = null
        ServiceHolder.service = null
        store.update { it.copy(loggedIn = false) }
    }

    // ---- Navigation ----

    /** Where the window is. */
    val destination = MutableStateFlow(SidebarItem.HOME)

    private val backStack = ArrayDeque<SidebarItem>()

    /** Goes to [target]; with [addToBackStack] Back returns to where the window was. */
    fun navigate(target: SidebarItem, addToBackStack: Boolean = true) {
        if (target == destination.value) return
        if (addToBackStack) backStack.addLast(destination.value)
        destination.value = target
    }

    /** Steps back to the destination visited before; false when there is none. */
    fun back(): Boolean {
        val previous = backStack.removeLastOrNull() ?: return false
        destination.value = previous
        return true
    }

    // ---- Window ----

    /** Changed each time another start asks this one to show its window. */
    val raiseRequests = MutableStateFlow("")

    fun requestRaise() {
        raiseRequests.value = System.nanoTime().toString()
    }

    /** Frosted glass is off for this run: say why and turn the setting off. */
    fun reportGlassSuspended(safeMode: Boolean) {
        scope.launch { FrostedGlassNotice(gate = true, userRequested = safeMode, appState = this@AppState)() }
    }

    /** Writes what the next start restores: the play queue where it stands. */
    fun persistSession() {
        val state = playback.playbackState.value
        if (state.queue.isNotEmpty() && !state.isEnded) {
            SavedQueueFile.write(savedQueuePath(), state.queue, state.currentIndex, playback.livePositionMs())
        }
    }

    /** Opens an item given on the command line; what it became is printed on stdout. */
    fun open(item: MediaItem) {
        scope.launch { TitlePrinter(item, this@AppState)() }
    }

    /** Opens [item] (a stream URL, a file or a server id) and reports what it became. */
    suspend fun announce(item: MediaItem, report: (TrackInfo) -> Unit) {
        report(itemOpener.open(item))
    }

    init {
        reconnectLastServer()
    }

    // ==== Connecting, saved servers, offline mode, music folders ====

    /** The saved servers the sidebar's switcher offers, with their credentials. */
    private val savedServerList = SavedServers(secrets)

    val savedServers: StateFlow<List<app.renlevo.desktop.data.SavedServer>> = savedServerList.servers

    /** Why the last switch to a saved server failed; null while none. */
    val switchError = MutableStateFlow<String?>(null)

    /** The dialog of this area open over the window, or null; the sidebar opens [ConnectionDialog.MANAGE_SERVERS]. */
    val connectionDialog = MutableStateFlow<ConnectionDialog?>(null)

    /** Signs in to [server]: ping, a fresh session, the library, Home; [switchError] says why when it fails. */
    fun switchToSavedServer(server: app.renlevo.desktop.data.SavedServer) {
        if (connecting.value) return
        connecting.value = true
        switchError.value = null
        scope.launch {
            homeNetwork.check(server.config)
            ConnectServerLambda(server, this@AppState)()
        }
    }

    /** Saves the server signed in to, named after its host, for the switcher. */
    fun saveCurrentServer() {
        serverConfig.value?.let(savedServerList::save)
    }

    fun renameSavedServer(server: app.renlevo.desktop.data.SavedServer, displayName: String) = savedServerList.rename(server, displayName)

    fun removeSavedServer(server: app.renlevo.desktop.data.SavedServer) = savedServerList.remove(server)

    fun clearSwitchError() {
        switchError.value = null
    }

    /** Keeps the server signed in to for the next start; [ServerConfigCollector] writes each one. */
    internal fun serverConfigStore(): SecretStore = secrets

    /** The home-network address of the server signed in to: in use (CONNECTED), UNREACHABLE, CHECKING; null when it has none. */
    val homeAddressState: StateFlow<app.renlevo.desktop.scenes.ConnectionState?> = homeNetwork.connection

    /** "Check again": asks the home-network address once more and moves the client to the address that answers. */
    fun checkHomeAddress() {
        serverConfig.value?.let { config -> scope.launch { useAddressThatAnswers(config, recheck = true) } }
    }

    private suspend fun useAddressThatAnswers(config: ServerConfig, recheck: Boolean) {
        if (!recheck && homeNetwork.isKnown(config)) return
        val before = homeNetwork.addressFor(config).baseUrl
        homeNetwork.check(config)
        if (serverConfig.value != config || homeNetwork.addressFor(config).baseUrl == before) return
        client = createClient(config)
        applyServerConfig(config)
        startServerSession(config)
    }

    /** Short notices over the window (offline mode and the like). */
    val itemContext = app.renlevo.desktop.scenes.ItemContext()

    /** A notice each time offline mode is turned on (and at start when it is on). */
    private val offlineNotices: Flow<String> = store.settings.map { it.offlineOnly }.distinctUntilChanged()
        .filter { it }.map { "Offline mode: nothing is sent to the server; your downloads play." }

    /** Loads the server's music folders and playlists again, and the downloads index. */
    fun refreshLibrary() {
        serverConfig.value?.let(::startServerSession)
        scope.launch(block = RefreshLibraryContinuation(this))
    }

    /** The server's music folders and the ones the app covers. */
    val libraryState: StateFlow<app.renlevo.android.model.LibraryState> =
        combine(serverSession.musicFolders, store.settings.map { it.selectedLibraryIds }) { folders, ids ->
            app.renlevo.android.model.LibraryState.of(folders, ids)
        }.stateIn(scope, SharingStarted.Eagerly, currentLibraryState())

    private fun currentLibraryState() =
        app.renlevo.android.model.LibraryState.of(serverSession.musicFolders.value, store.current.selectedLibraryIds)

    /** The music folder ids browsing and search send to the server; empty for All Libraries. */
    fun musicFolderIds(): List<String> = currentLibraryState().ids

    fun selectAllLibraries() {
        store.update { it.copy(selectedLibraryIds = emptyList()) }
    }

    /** Adds folder [id] to the libraries covered, or takes it out. */
    fun toggleLibrary(id: String) {
        val ids = currentLibraryState().toggled(id)
        store.update { it.copy(selectedLibraryIds = ids) }
    }

    init {
        // The mode the settings start in holds before the first request the start queued goes out.
        AppMode.setOfflineMode(store.current.offlineOnly)
        scope.launch { serverConfig.collect(ServerConfigCollector(scope, this@AppState)) }
        scope.launch { serverConfig.collect { config -> config?.let { useAddressThatAnswers(it, recheck = false) } } }
        scope.launch { store.settings.collect(StatusCollector(this@AppState)) }
        scope.launch { offlineNotices.collect(OfflineNoticeCollector(itemContext)) }
    }

    // ==== Sidebar and navigation ====

    /** What the library screens show of the library: all of it, the favorites or the downloads. */
    val libraryFilter = MutableStateFlow(FilterType.ALL)

    /**
     * How songs [ids] split into new ones and ones already in playlist [id]: the split when some
     * are already in it, null when none is (or the playlist can't be read).
     */
    suspend fun resolvePlaylist(id: String, ids: List<String>): app.renlevo.android.model.PlaylistSplitter.SplitResult? {
        val api = client ?: return null
        val existing = try {
            api.getPlaylistWithTracks(id).second.map { it.id }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        return app.renlevo.android.model.PlaylistSplitter.split(ids, existing).takeIf { it.hasDuplicates }
    }

    /** Adds songs [ids] at the end of playlist [id] and reloads the playlists; a failure shows in [error]. */
    suspend fun addTracksToPlaylist(id: String, ids: List<String>) {
        val api = client ?: return
        try {
            api.updatePlaylist(id, ids)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Could not add the songs to the playlist."
            return
        }
        runCatching { api.getPlaylists2() }.onSuccess { serverSession.playlists.value = it }
    }

    // ==== Playback ====

    /** The player: the queue, the engine, radio. Downloaded songs play from their files. */
    val playback: PlaybackController = PlaybackController(
        scope,
        streamUrlResolver = { track -> streamUrlFor(track) },
        keepWorksTogether = { store.current.keepWorksTogether },
        stopAtEndOfQueue = { store.current.playback.stopAtEndOfQueue },
        initialVolume = store.current.outputVolume,
        persistVolume = { volume -> store.update { it.copy(outputVolume = volume) } },
        serverUnreachable = { AppMode.isOffline() },
        autoMixOn = { autoMixOn },
        radioTrackArtworkEnabled = { store.current.radioTrackArtwork },
        // Recovery: a transcoded stream fetched whole, and a local copy to fall back on.
        prefetchTranscode = { track, url -> TranscodePrefetchLambda(track, url, this)(scope) },
        downloadShadow = { track, url -> ShadowDownloader(track, url, this).downloadShadow(scope) },
        pauseFadeSettings = { store.current.pauseFade },
    )

    /** Where [track] plays from: its downloaded file, or the server's stream at the chosen quality. */
    fun streamUrlFor(track: Track): String {
        if (track.id.startsWith(ItemOpener.FILE_SCHEME)) return track.id
        downloads.getFilePath(track.id)?.let { return it.toUri().toString() }
        val settings = store.current
        val quality = if (settings.playback.directPlayback) AudioQuality.ORIGINAL else settings.quality.unmetered
        return client?.streamUrl(track.id, quality) ?: ""
    }

    init {
        // The engine follows the output, gain and crossfade settings as they change.
        scope.launch {
            store.settings.collect {
                playback.applySettings(AudioSettings(), it.replayGain, it.playback.directPlayback, it.audioOutputModule, it.audioOutputDevice, it.crossfade)
            }
        }
    }

    /** What a Quit from the desktop's media controls does; the window sets it to its exit. */
    var onQuitRequest: (() -> Unit)? = null

    /** Tells the desktop's media controls (MPRIS, Windows) what plays and carries out their commands. */
    private val mediaControls = StateHolder(
        scope,
        playback,
        coverUrlFor = { coverId -> coverId?.let { client?.coverArtUrl(it) }.orEmpty() },
        onQuit = { scope.launch { onQuitRequest?.invoke() } },
        onRaise = ::requestRaise,
        settingsProvider = { store.current },
    )

    // ==== Library screens ====

    /** Cover art by cover-art id, fetched with the server's HTTP client; kept on disk while the library setting says so. */
    internal val imageLoader = ImageLoader(httpClient, { store.current.library.cacheArtwork }) { id -> coverArtUrl(id) ?: id }

    /** The URL of cover art [id] at [size] pixels on the server signed in to; null for no id or while signed out. */
    fun coverArtUrl(id: String?, size: Int = 400): String? = id?.let { client?.coverArtUrl(it, size) }

    private val detailHistory = DetailHistory()

    /** The library page (an album, an artist, ...) shown over the destination; null shows the destination. */
    val detail = MutableStateFlow<LibraryDetail?>(null)

    /** Opens [page] over the current one; Back returns to it. */
    fun openDetail(page: LibraryDetail) {
        detail.value = detailHistory.open(page)
    }

    /** Leaves the detail page shown for the one it was opened from; false when none is open. */
    fun closeDetail(): Boolean {
        if (detailHistory.isEmpty) return false
        detail.value = detailHistory.back()
        return true
    }

    /** Play, queue, playlists, favourites, ratings, share links and the menus of songs and albums. */
    val libraryActions = LibraryActions(this, scope)

    /** The Songs screen's songs, page by page. */
    val songsLibrary = SongsLibrary(scope, { client }, ::musicFolderIds)

    /** The Albums screen's albums, the album pages and the record labels' albums. */
    val albumsLibrary = AlbumsLibrary(scope, { client }, ::musicFolderIds)

    init {
        // Going to another destination leaves the detail pages opened over the one before.
        scope.launch {
            destination.collect {
                detailHistory.clear()
                detail.value = null
            }
        }
        // Another server or other music folders: what was loaded is forgotten.
        scope.launch {
            combine(serverConfig, libraryState.map { it.ids }.distinctUntilChanged()) { config, folders -> config to folders }
                .distinctUntilChanged()
                .collect {
                    songsLibrary.reset()
                    albumsLibrary.reset()
                }
        }
    }

    // -- favorites, search, playlists --

    /** True while the library comes from the downloads only. */
    fun libraryOffline(): Boolean = store.current.offlineOnly || AppMode.isOffline() || client == null

    /** The downloaded songs whose files are there. */
    fun downloadedTracks(): List<Track> =
        downloads.recordsFlow.value.filter { downloads.getFilePath(it.trackId) != null }.map { app.renlevo.desktop.data.toTrack(it) }

    /** The starred artists, albums and songs, and the stars waiting to be sent. */
    val favorites = Favorites({ client }, syncQueue, ::libraryOffline, ::musicFolderIds, ::downloadedTracks)

    /** What the Search screen asks. */
    val librarySearch = LibrarySearch({ client }, ::libraryOffline, ::musicFolderIds, ::downloadedTracks, downloads::searchLyrics)

    private val playlistEditor = PlaylistEditor({ client }, serverSession)

    /** The smart playlists made on this device. */
    val smartPlaylists = app.renlevo.desktop.data.SmartPlaylistStore()

    suspend fun refreshPlaylists() = playlistEditor.refresh()

    /** Playlist [id] with its songs. */
    suspend fun loadPlaylist(id: String): SubsonicClient.PlaylistRead = playlistEditor.load(id)

    /** Saves [tracks] as a new playlist [name] with the comment [description], public when [pub]. */
    suspend fun savePlaylistFromTracks(name: String, tracks: List<Track>, description: String, pub: Boolean) {
        playlistEditor.create(name, tracks.map { it.id }, description, pub)
    }

    suspend fun updatePlaylist(id: String, name: String, comment: String, isPublic: Boolean) =
        playlistEditor.update(id, name, comment, isPublic)

    suspend fun deletePlaylist(id: String) = playlistEditor.delete(id)

    /** Takes the songs at [indexes] (playlist order) out of playlist [id]. */
    suspend fun removeFromPlaylist(id: String, indexes: List<Int>) = playlistEditor.remove(id, indexes)

    /** Puts [tracks] in playlist [id] in place of its songs; with [refresh] the playlists are loaded again. */
    suspend fun replacePlaylistTracks(id: String, tracks: List<Track>, refresh: Boolean) {
        (client ?: return).replacePlaylistSongs(id, tracks.map { it.id })
        if (refresh) refreshPlaylists()
    }

    /** Saves a smart playlist's songs as the server playlist of its name. */
    suspend fun saveSmartSnapshot(playlist: app.renlevo.android.model.SmartPlaylist, tracks: List<Track>) {
        playlistEditor.saveSnapshot(playlist, tracks, serverConfig.value?.username)
    }

    // -- Home, artists, genres, folders --

    /** The music folders the library screens ask for; empty for all. */
    private fun browsedFolderIds(): List<String> = musicFolderIds()

    /** Home's shelves, "Because you listened to" and the quick-play mixes. */
    internal val home = HomeFeed(
        scope, { client }, ::browsedFolderIds, { store.current }, { playHistory().value },
        { api, excluded -> SimilarTrackFetcher(api, this, excluded) },
    )

    /** The Artists and Composers pages and the artist pages. */
    internal val artistBrowser = ArtistBrowser(scope, { client }, ::browsedFolderIds, { findArtistEnrichment(it) }) { found ->
        if (store.current.composersAvailable != found) store.update { it.copy(composersAvailable = found) }
    }

    /** The Genres page and the genre pages. */
    internal val genreBrowser = GenreBrowser(scope, { client }, ::browsedFolderIds)

    /** The Folders page. */
    internal val directories = DirectoryBrowser(scope, { client }, ::browsedFolderIds)

    /** The Recently Released page: the newest releases and the singles among them. */
    internal val recentReleases = RecentReleases(scope, { client }, ::browsedFolderIds)

    /** The order of an artist's albums on its page and in its "All Songs". */
    fun setArtistAlbumSort(order: app.renlevo.android.model.ArtistAlbumSort) {
        artistBrowser.albumSort.value = order
    }

    /** Starts one of Home's quick plays. */
    fun quickPlay(item: app.renlevo.desktop.scenes.QuickPlayItem) = when (item) {
        app.renlevo.desktop.scenes.QuickPlayItem.SHUFFLE_MIX -> home.shuffleMix(playback::startQueue)
        app.renlevo.desktop.scenes.QuickPlayItem.RANDOM_ALBUM -> home.randomAlbum(playback::startQueue)
        app.renlevo.desktop.scenes.QuickPlayItem.FAVORITES -> home.favorites(playback::playShuffled)
        app.renlevo.desktop.scenes.QuickPlayItem.RANDOM_ARTIST -> home.randomArtist(playback::playShuffled)
    }

    /** Plays the offered Shuffle Mix as it is, no first song chosen. */
    fun justPlayShuffleMix() = home.justPlay(playback::startQueue)

    /** Plays the offered Shuffle Mix starting with its [index]th offered song. */
    fun playShuffleMixChoice(index: Int) = home.playChoice(index, playback::startQueue)

    /** Offers the next songs the Shuffle Mix may start with. */
    fun showNextShuffleMixChoices() = home.showNextChoices()

    fun dismissShuffleMixChoices() = home.dismissChoices()

    /** Makes a playlist named after [artist] of the songs of all its albums. */
    fun createPlaylistFromArtist(artist: app.renlevo.android.model.Artist) {
        scope.launch {
            val api = client ?: return@launch
            runCatching {
                val albums = api.getArtistDetail(artist.id, browsedFolderIds()).second
                val ids = albums.flatMap { api.loadAlbumWithTracks(it.id).second }.map { it.id }
                api.createPlaylist(artist.name, ids)
                serverSession.playlists.value = api.getPlaylists2()
            }.onFailure { setError("Could not make the playlist: ${it.message ?: "the server did not answer."}") }
        }
    }

    /** The server and music folders the library screens loaded from. */
    private var browsedLibrary: Pair<String?, List<String>>? = serverConfig.value?.baseUrl to store.current.selectedLibraryIds

    init {
        // A new song refreshes Home's history shelves.
        scope.launch { playback.playbackState.map { it.track?.id }.distinctUntilChanged().collect { home.onTrackChanged(it) } }
        // Another server or other music folders: what the library screens loaded is forgotten.
        scope.launch {
            kotlinx.coroutines.flow.combine(serverConfig, store.settings.map { it.selectedLibraryIds }) { config, ids -> config?.baseUrl to ids }
                .distinctUntilChanged()
                .collect { current ->
                    if (current == browsedLibrary) return@collect
                    browsedLibrary = current
                    home.reset()
                    artistBrowser.reset()
                    genreBrowser.reset()
                    directories.reset()
                    recentReleases.reset()
                }
        }
    }

    // ==== Now Playing, lyrics, queue, radio ====

    private val sleepTimerClock = SleepTimerClock(scope, playback::armSleepTimer, playback::disarmSleepTimer, playback.activeFlow())

    /** A sleep timer runs: minutes, or until the current track ends. */
    val sleepTimerActive: MutableStateFlow<Boolean> = sleepTimerClock.active

    /** When the minutes sleep timer ends, in epoch milliseconds; null for none or end of track. */
    val sleepTimerEndsAt: MutableStateFlow<Long?> = sleepTimerClock.endsAt

    /** Pauses playback after [minutes]; the length is kept as the menu's "Start (…)" choice. */
    fun startSleepTimer(minutes: Int) {
        store.update { it.copy(playback = it.playback.copy(sleepTimerMinutes = minutes)) }
        sleepTimerClock.start(minutes) { ResetAfterDelayLambda(minutes, this)() }
    }

    /** Pauses playback when the current track ends. */
    fun startSleepTimerEndOfTrack() = sleepTimerClock.startEndOfTrack()

    fun cancelSleepTimer() = sleepTimerClock.cancel()

    /** Puts [settings] in effect and keeps them; the player follows the stored settings. */
    fun setEqualizer(settings: app.renlevo.android.model.EqualizerSettings) {
        store.update { it.copy(equalizer = settings) }
    }

    /**
     * Imports an AutoEQ preset from [text]: it is kept among the user's presets as [name] and put
     * in effect. Returns why it failed, or null.
     */
    fun importEqualizerPreset(text: String, name: String): String? =
        when (val result = app.renlevo.android.model.AutoEqPreset.parse(text)) {
            is app.renlevo.android.model.AutoEqPreset.Result.Failed -> result.message
            is app.renlevo.android.model.AutoEqPreset.Result.Parsed -> {
                val preset = app.renlevo.android.model.CustomEqualizerPreset(name.ifBlank { "Imported" }, result.settings.computeBandGains())
                store.update { it.copy(equalizer = result.settings, equalizerPresets = it.equalizerPresets.filterNot { p -> p.name == preset.name } + preset) }
                null
            }
        }

    init {
        scope.launch {
            store.settings.map { it.equalizer }.distinctUntilChanged().collect { playback.setEqualizer(it) }
        }
        LyricsAnimationHolder.setProvider { store.current.lyricsAnimationSpeed }
    }

    /** The lyrics of [track]: the server's (structured, then by artist and title); empty when none. */
    suspend fun fetchLyrics(track: Track): app.renlevo.android.model.Lyrics {
        val api = client ?: return app.renlevo.android.model.Lyrics()
        return runCatching { api.getLyrics2(track.id) }.getOrNull()
            ?: runCatching { api.fetchLyrics(track.artist, track.title) }.getOrNull()
            ?: app.renlevo.android.model.Lyrics()
    }

    /** The cover art at [artworkUri] at its full size, for the image viewer, the clipboard and saving. */
    suspend fun originalCoverBytes(artworkUri: String): ByteArray? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching {
            httpClient.newCall(okhttp3.Request.Builder().url(artworkUri).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        }.getOrNull()
    }

    /** The full-size cover of [coverArtId], or null. */
    suspend fun coverBytes(coverArtId: String): ByteArray? =
        client?.coverArtUrl(coverArtId)?.let { url -> OriginalCoverRef(this).call(url) }

    private val stations = MutableStateFlow<List<app.renlevo.android.model.RadioStation>>(emptyList())

    /** The server's internet radio stations, as last loaded. */
    val radioStations: StateFlow<List<app.renlevo.android.model.RadioStation>> = stations

    suspend fun loadRadioStations() {
        stations.value = client?.let { api -> runCatching { api.getInternetRadioStations2() }.getOrNull() } ?: return
    }

    /** Plays [station]; a station without its own logo gets one from its homepage. */
    fun playStation(station: app.renlevo.android.model.RadioStation) {
        playback.playStation(station, station.streamUrl)
        playback.resolveStationArtwork(station.streamUrl, station.homePageUrl)
    }

    /** Plays the station [step] places from the one playing, in the list's order (wrapping round). */
    fun stepStation(step: Int) {
        val list = stations.value
        val current = playback.playbackState.value.station ?: return
        val index = list.indexOfFirst { it.id == current.id }.takeIf { it >= 0 } ?: return
        playStation(list[Math.floorMod(index + step, list.size)])
    }

    /** Stops the station and returns to the queue. */
    val stopRadio: () -> Unit = StopRadioRef2(playback).call

    /** The play queue across devices: saved on the server, resumed, continued from another player. */
    val playQueueSync = PlayQueueSync(scope, { client }, { playback.playbackState.value }) { setOf("RenleVo") }

    /** Resumes [queue] at its current track and position, or from the top with [fromStart]. */
    fun resumeQueue(queue: app.renlevo.android.model.PlayQueue, fromStart: Boolean) {
        playQueueSync.dismissResumable()
        if (fromStart) {
            playback.startQueue(queue.tracks, 0)
        } else {
            playback.startQueue(queue.tracks, PlayQueueSync.startIndex(queue), queue.position)
        }
    }

    /** Takes over what [nowPlaying] shows: the other player's saved queue, else its track alone, at its position. */
    fun continueHere(nowPlaying: app.renlevo.android.model.NowPlaying) {
        playQueueSync.dismissRemote()
        scope.launch {
            val queue = client?.let { api -> runCatching { api.getPlayQueue2() }.getOrNull() }
            val index = queue?.ids?.indexOf(nowPlaying.track.id) ?: -1
            if (queue != null && index >= 0) {
                playback.startQueue(queue.tracks, index, nowPlaying.position ?: queue.position)
            } else {
                playback.startQueue(listOf(nowPlaying.track), 0, nowPlaying.position ?: 0L)
            }
        }
    }

    /** Where the play queue is kept between runs. */
    fun savedQueuePath(): java.nio.file.Path = DataDirectories.dataDir().resolve("queue.json")

    init {
        // The queue of the last run comes back paused where it was; each change is written again.
        SavedQueueFile.read(savedQueuePath())?.let { playback.restoreQueue(it.tracks, it.index, it.positionMs) }
        scope.launch { QueueSnapshotFlow(playback.playbackState).collect(QueueSaveCollector(this@AppState, scope)) }
        playQueueSync.start(QueueSnapshotFlow(playback.playbackState))
        scope.launch { playQueueSync.loadResumable() }
    }

    // ==== Play on: speakers and jukebox ====

    /** The speakers the "Play on" picker lists: found on the network, saved, added by address. */
    val castService = app.renlevo.desktop.upnp.CastService()

    /** Where playback goes: this computer, a speaker or the server's jukebox. */
    val castOutputs = app.renlevo.desktop.upnp.CastOutputs(
        scope,
        playback,
        { client },
        ::castStreamUrl,
        { track -> coverArtUrl(track.coverArtId).orEmpty() },
        { store.current.outputVolume },
    )

    /** Where a speaker fetches [track] from: the server's stream, since a downloaded file can't be reached from there. */
    private fun castStreamUrl(track: Track): String? {
        val settings = store.current
        val quality = if (settings.playback.directPlayback) AudioQuality.ORIGINAL else settings.quality.unmetered
        return client?.streamUrl(track.id, quality)
    }

    /** Why the last speaker or jukebox stopped, so playback came back here; null while none. */
    val castError: StateFlow<String?> = castOutputs.error

    /** True while playback is on a speaker or the server's jukebox. */
    fun getCastAvailable(): StateFlow<Boolean> = castOutputs.active

    /** What plays: the speaker's name (its nickname when saved with one), "Jukebox", or null while playback is here. */
    val castDeviceName: StateFlow<String?> = combine(castOutputs.output, castService.savedSpeakers) { output, saved ->
        when (output) {
            is app.renlevo.desktop.upnp.CastOutputs.Output.Speaker -> SpeakerCastLambda()(output.device, saved)
            is app.renlevo.desktop.upnp.CastOutputs.Output.Jukebox -> "Jukebox"
            else -> null
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Plays on [device] from where the current track is. */
    fun castTo(device: app.renlevo.android.api.cast.CastDevice) = castOutputs.castTo(device)

    /** Plays on the server's jukebox, or back here when it already plays there. */
    fun toggleJukebox() = castOutputs.toggleJukebox()

    /** Ends playing on a speaker or the jukebox: the track goes on here from where it was. */
    fun playHere() = castOutputs.playHere()

    fun clearCastError() = castOutputs.clearError()

    init {
        // The server is pinged while it streams to a speaker or plays on its jukebox.
        scope.launch { getCastAvailable().collect(PollingFlowCollector(this@AppState, scope)) }
    }

    // ==== Settings, setup wizard, sheets, licence ====

    /** The sheet or dialog Settings has open over the window; null while none. */
    val settingsOverlay = MutableStateFlow<app.renlevo.desktop.scenes.SettingsTarget?>(null)

    fun openSettingsOverlay(target: app.renlevo.desktop.scenes.SettingsTarget) {
        settingsOverlay.value = target
    }

    fun closeSettingsOverlay() {
        settingsOverlay.value = null
    }

    /** A Settings category asked for from elsewhere (the setup wizard's cards); Settings shows it and clears this. */
    val settingsCategoryRequest = MutableStateFlow<app.renlevo.android.model.settings.SettingCategory?>(null)

    /** Shows Settings at [category]. */
    fun openSettings(category: app.renlevo.android.model.settings.SettingCategory) {
        settingsCategoryRequest.value = category
        navigate(SidebarItem.SETTINGS)
    }

    /** Shows the setup wizard again, as at the first start. */
    fun runSetupAgain() {
        store.update { it.copy(setupWizardPending = true, setupWizardCompleted = false) }
        startupDestination.value = StartupDestination.SETUP_WIZARD
    }

    init {
        // A first start that reconnected to a server kept from before opens the wizard now; one
        // that still has to sign in opens it when signing in succeeds (onConnected).
        if (client != null && store.current.setupWizardPending && !store.current.setupWizardCompleted) {
            startupDestination.value = StartupDestination.SETUP_WIZARD
        }
        // The log keeps the channels the Troubleshooting rows switch on.
        scope.launch {
            store.settings.map { it.diagnosticChannels }.distinctUntilChanged()
                .collect { app.renlevo.desktop.data.ServerStore.setEnabledChannels(it) }
        }
    }

    /** The metadata corrections made on this device. */
    val metadataCorrections = app.renlevo.desktop.data.MetadataCorrectionStore()

    /** The lyrics picks, one per song. */
    val lyricsSelections = app.renlevo.desktop.data.LyricsSelectionStore()

    /** What the metadata cache holds: the playlists and music folders of the server session. */
    fun metadataCacheFootprints(): Map<String, Int> =
        mapOf("playlist" to serverSession.playlists.value.size, "folders" to serverSession.musicFolders.value.size)

    /** Forgets the server session's playlists and folders and reads them from the server again. */
    fun clearMetadataCache() {
        serverSession.reset()
        serverConfig.value?.let(::startServerSession)
    }

    /** The last server health check; null before the first. */
    val serverHealth = MutableStateFlow<app.renlevo.desktop.data.LibraryStats?>(null)

    /** True while a server health check runs. */
    val serverHealthRunning = MutableStateFlow(false)

    /** Samples the library for artist photos, lyrics and covers (at most 30 seconds); a failed check keeps the last result. */
    fun runServerHealthCheck() {
        val api = client ?: return
        if (serverHealthRunning.value) return
        serverHealthRunning.value = true
        scope.launch {
            runCatching {
                kotlinx.coroutines.withTimeoutOrNull(30_000L) { app.renlevo.desktop.data.MusicStatsLoader.loadStats(api, 30_000L) }
            }.getOrNull()?.let { serverHealth.value = it }
            serverHealthRunning.value = false
        }
    }

    /**
     * Moves the server signed in to to the [primary] address, with the [home] network address
     * (blank: none) and the extra [headers] (one `Name: value` a line). The server must answer at
     * the new address before anything is kept; null when saved, else why not.
     */
    suspend fun updateServerAddresses(primary: String, home: String, headers: String): String? {
        val current = serverConfig.value ?: return "Sign in to a server first."
        if (primary.isBlank()) return "The primary address can't be empty."
        val parsed = ServerAddresses.parseHeaders(headers) ?: return "Each header goes on a line of its own, as Name: value."
        val next = current.copy(
            baseUrl = urlNormalizer.normalize(primary),
            alternateUrl = home.trim().takeIf { it.isNotBlank() }?.let { urlNormalizer.normalize(it) },
            customHeaders = parsed,
        )
        val failure = runCatching { createClient(next).ping() }.exceptionOrNull()
        if (failure != null) return failure.message ?: "The server did not answer at ${next.baseUrl}."
        client = createClient(next)
        serverConfig.value = next
        saveCredentials(next)
        applyServerConfig(next)
        startServerSession(next)
        // The home-network address is asked again; the client moves to it while it answers.
        checkHomeAddress()
        return null
    }

    /**
     * Time Machine: a playlist on the server of the library's tracks played from [from] to [to],
     * which then plays; a notice says how it went.
     */
    fun makeTimeMachinePlaylist(from: java.time.LocalDate, to: java.time.LocalDate) {
        val api = client ?: return Notices.Popup.show(Notices.Popup("Time Machine", "Sign in to a server first."))
        scope.launch {
            val tracks = runCatching { fetchPlayedTracks(from, to) }.getOrElse {
                if (it is kotlinx.coroutines.CancellationException) throw it
                Notices.Popup.show(Notices.Popup("Time Machine", "Could not read what you played from $from to $to."))
                return@launch
            }
            if (tracks.isEmpty()) {
                Notices.Popup.show(Notices.Popup("Time Machine", "Nothing you played from $from to $to is in your library."))
                return@launch
            }
            val name = "Time Machine $from – $to"
            val made = runCatching { api.createPlaylist(name, tracks.map { it.id }) }
            playback.startQueue(tracks)
            Notices.Popup.show(
                Notices.Popup("Time Machine", if (made.isSuccess) "\"$name\": ${tracks.size} tracks." else "Playing ${tracks.size} tracks; the playlist could not be saved."),
            )
        }
    }

    /** Where this copy stands with its licence (the wall and the trial reminder follow it). */
    val licence = MutableStateFlow(app.renlevo.desktop.licensing.LicenseState.current())

    init {
        // The desktop's media controls start once no licence wall stands: none play behind it.
        scope.launch {
            licence.first { !app.renlevo.desktop.scenes.licenceWallStands(it) }
            mediaControls.start()
        }
    }

    /** Why the last licence key was refused; null while none was. */
    val licenceError = MutableStateFlow<String?>(null)

    /** True once the trial reminder was passed for this run. */
    val trialReminderDismissed = MutableStateFlow(false)

    /** Checks [key]; a refused one is reported in [licenceError] and the licence stays as it was. */
    fun activateLicence(key: String) {
        when (val result = app.renlevo.desktop.licensing.LicenseState.activate(key)) {
            is app.renlevo.desktop.licensing.LicenseManager.KeyError -> licenceError.value = result.message()
            else -> {
                licence.value = result
                licenceError.value = null
            }
        }
    }

    /** Carries on with the trial for this run. */
    fun continueTrial() {
        trialReminderDismissed.value = true
        licenceError.value = null
    }

    // ==== Downloads and offline listening ====

    /** The key the downloads of the server signed in to are kept under. */
    private fun downloadServerKey(): String? = serverConfig.value?.let { DownloadManager.serverKeyFor(it.baseUrl, it.username) }

    private val downloadedPlaylistStore = app.renlevo.desktop.data.DownloadedPlaylists()

    private val downloadRelinker: DownloadRelinker = DownloadRelinker(downloads) { moved ->
        downloadedPlaylistStore.relink(downloadServerKey(), moved)
    }

    private val downloadRequests: DownloadRequests = DownloadRequests(scope, downloads, { client }, downloadedPlaylistStore, ::downloadServerKey, ::musicFolderIds)

    /** The offline library: the whole library kept downloaded, leaving the free space set in the settings. */
    private val offlineLibrary: OfflineLibrary = OfflineLibrary(scope, downloads, { client }, store, ::musicFolderIds, downloadRelinker::relink)

    /** The offline library's run: running, the batch queued, songs downloaded, songs still missing. */
    val offlineLibraryState: StateFlow<OfflineLibrary.State> = offlineLibrary.state

    /** Downloads one batch of the library songs not on this computer ("Sync now"). */
    fun syncOfflineLibrary() = offlineLibrary.syncNow()

    /** Downloads the library batch after batch until it is all here or the free-space floor is reached. */
    fun downloadEverything() = offlineLibrary.downloadEverything()

    fun stopOfflineLibrary() = offlineLibrary.stop()

    fun downloadTracks(tracks: List<Track>) = downloadRequests.tracks(tracks)

    fun downloadAlbum(id: String) = downloadRequests.album(id)

    fun downloadArtist(id: String) = downloadRequests.artist(id)

    /** Downloads the songs of playlist [id] not here yet, and keeps the playlist for the offline Home. */
    fun downloadPlaylist(id: String) = downloadRequests.playlist(id)

    fun deleteDownload(trackId: String) {
        scope.launch { downloads.deleteTrack(trackId) }
    }

    /** Downloads again the songs of a batch in the history that are not here. */
    fun retryDownload(entry: app.renlevo.desktop.data.DownloadHistory.Entry) = downloadRequests.retry(entry)

    /** Stops downloading: what is waiting is dropped, the offline library's run ends; finished files stay. */
    fun stopDownloads() {
        offlineLibrary.stop()
        downloads.reset()
    }

    /** What a download request couldn't do, as a title and a message; null when there is nothing to say. */
    val downloadNotice: StateFlow<Pair<String, String>?> = downloadRequests.notice

    fun dismissDownloadNotice() = downloadRequests.dismissNotice()

    /** The downloads of the server signed in to whose files are there. */
    val downloadedRecords: StateFlow<List<DownloadRecord>> =
        combine(downloads.recordsFlow, serverConfig) { records, _ -> records.filter { downloads.getFilePath(it.trackId) != null } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * What the library filter leaves of the library for the Albums, Artists and Songs pages: the
     * starred artists, albums and songs (asked for each time the filter turns to them), or those
     * of the downloads; null while it shows all.
     */
    val filteredLibrary: StateFlow<app.renlevo.android.model.SearchResults?> =
        combine(libraryFilter.onEach { if (it == FilterType.FAVOURITES) favorites.refresh() }, favorites.results, downloadedRecords) { filter, starred, records ->
            when (filter) {
                FilterType.ALL -> null
                FilterType.FAVOURITES -> starred ?: app.renlevo.android.model.SearchResults()
                FilterType.DOWNLOADS -> records.map { app.renlevo.desktop.data.toTrack(it) }.let { songs ->
                    app.renlevo.android.model.SearchResults(
                        app.renlevo.android.model.LibraryAggregator.buildArtists(songs),
                        app.renlevo.android.model.LibraryAggregator.buildAlbums(songs),
                        songs,
                    )
                }
            }
        }.stateIn(scope, SharingStarted.Eagerly, null)

    /** The downloaded playlists of the server signed in to: playlist id to song ids, and to name. */
    val downloadedPlaylists: StateFlow<Pair<Map<String, List<String>>, Map<String, String>>> =
        combine(downloadedPlaylistStore.entries, serverConfig) { _, _ -> downloadedPlaylistStore.of(downloadServerKey()) }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap<String, List<String>>() to emptyMap())

    /** What the Downloads page shows: the collections, one of them, or the downloads in progress. */
    val downloadsView = MutableStateFlow<app.renlevo.desktop.scenes.DownloadsView>(app.renlevo.desktop.scenes.DownloadsView.Collections)

    /** Opens the Downloads page at [view]. */
    fun openDownloads(view: app.renlevo.desktop.scenes.DownloadsView) {
        downloadsView.value = view
        navigate(SidebarItem.DOWNLOADS)
    }

    /**
     * Moves the downloads whose ids the server no longer knows to their new ids, once a library
     * scan the server may be running has ended.
     */
    fun relinkDownloads() {
        val api = client ?: return
        scope.launch { runCatching { downloadRelinker.relinkAfterScan(api) } }
    }

    init {
        offlineLibrary.start()
        // Leaving the Downloads page brings it back to the collections next time.
        scope.launch {
            destination.collect { if (it != SidebarItem.DOWNLOADS) downloadsView.value = app.renlevo.desktop.scenes.DownloadsView.Collections }
        }
        // On each sign-in, downloads kept before servers were told apart join this server, and
        // downloads whose ids the server no longer knows move to their new ids.
        scope.launch {
            serverConfig.collect { config ->
                if (config == null) return@collect
                downloads.loadIndex()
                downloads.adoptServerKey(persist = true)
                if (!store.current.offlineOnly) client?.let { api -> runCatching { downloadRelinker.relink(api) } }
            }
        }
    }

    // ==== Scrobbling, play history, Last.fm, ListenBrainz ====

    private val enrichmentAccountStore = app.renlevo.desktop.data.EnrichmentAccountStore()

    /** Last.fm and ListenBrainz for the linked accounts; addresses and the app's key come from the environment. */
    val enrichment = app.renlevo.android.api.enrich.EnrichmentClient(httpClient, { enrichmentAccountStore.current })

    /** The linked accounts as far as their "Sync favorites" switches are on: a starred song is loved there. */
    private val favoriteSync = app.renlevo.android.api.enrich.EnrichmentClient(httpClient, {
        val settings = store.current
        enrichmentAccountStore.current.let { linked ->
            linked.copy(
                lastFmSessionKey = linked.lastFmSessionKey.takeIf { settings.syncFavoritesWithLastFm },
                listenBrainzToken = linked.listenBrainzToken.takeIf { settings.syncFavoritesWithListenBrainz },
            )
        }
    })

    /** Loves [track] on the linked services; with [favoritesSync], only on those whose "Sync favorites" switch is on. */
    fun loveTrack(track: Track, favoritesSync: Boolean = false) {
        scope.launch { LoveTrackLambda(if (favoritesSync) favoriteSync else enrichment)(track.title, track.artist.orEmpty()) }
    }

    /** AutoMix: at the queue's end the player holds while the last song's similar songs are looked up. */
    @Volatile
    var autoMixOn = false
        private set

    /** Turns AutoMix on or off; a notice says which. */
    fun toggleAutoMix() {
        autoMixOn = !autoMixOn
        itemContext.showShort(if (autoMixOn) "AutoMix on" else "AutoMix off", Icons.Filled.Shuffle)
    }

    /**
     * The hold at the queue's end: the last song's similar songs found in the library (the AutoMix
     * source asked first) that are not queued yet are appended and play on; with none the hold is
     * released and the queue ends as it would without AutoMix.
     */
    private suspend fun extendQueueByAutoMix() {
        val queue = playback.playbackState.value.queue
        val last = queue.lastOrNull()
        val api = client
        val sources = listOf(ListenerSource.LASTFM, ListenerSource.LISTENBRAINZ)
            .let { if (store.current.autoMixSource == PreferredEnrichmentSource.LISTENBRAINZ) it.reversed() else it }
        val similar = if (last == null || api == null) emptyList() else runCatching {
            TrackEnrichmentLambda(sources, enrichment, api, kotlin.jvm.internal.Ref.ObjectRef(), this, last)(last.artist.orEmpty(), last.title)
        }.getOrDefault(emptyList())
        val fresh = app.renlevo.android.model.PlaybackState(queue.map { it.id }.toSet()).filterExcluded(similar)
        if (fresh.isEmpty()) playback.releaseAutoMixHold() else playback.appendToQueue(fresh)
    }

    /** The linked accounts: the user names Settings and the setup wizard show. */
    val enrichmentAccounts: StateFlow<app.renlevo.android.api.enrich.EnrichmentAccounts> = enrichmentAccountStore.accounts

    private val accountLinker = AccountLinker(enrichmentAccountStore, enrichment, ::openUrl) { name ->
        store.update { it.copy(lastFmUsername = name) }
    }

    /** What the Last.fm link waits for (the approval page), or why it can't start. */
    val lastFmPendingMessage: StateFlow<String?> = accountLinker.pendingMessage

    suspend fun startLastFmAuth(): Boolean = accountLinker.startLastFmAuth()

    suspend fun finishLastFmAuth(): Boolean? = accountLinker.finishLastFmAuth()

    fun disconnectLastFm() = accountLinker.disconnectLastFm()

    suspend fun connectListenBrainz(token: String): String? = accountLinker.connectListenBrainz(token)

    fun disconnectListenBrainz() = accountLinker.disconnectListenBrainz()

    /** Opens [url] in the browser; false when none could be started. */
    fun openUrl(url: String): Boolean = app.renlevo.desktop.system.Browser.open(url)

    private val exclusions = app.renlevo.desktop.data.ExclusionStore()

    /** The "don't report" and "skip in shuffle" rules. */
    fun exclusionStore(): app.renlevo.desktop.data.ExclusionStore = exclusions

    private val recordedPlays = app.renlevo.desktop.data.RecordedPlayStore()

    /** The plays heard on this device. */
    fun recordedPlayStore(): app.renlevo.desktop.data.RecordedPlayStore = recordedPlays

    private val history = PlayHistory(scope, recordedPlays) { from, to -> enrichment.recentPlays(from, to) }

    /** This device's plays merged with those on Last.fm and ListenBrainz, newest first. */
    fun playHistory(): StateFlow<List<app.renlevo.desktop.data.RecordedPlay>> = history.plays

    /** Time Machine: the library's tracks played from [from] to [to], the most played first. */
    suspend fun fetchPlayedTracks(from: java.time.LocalDate, to: java.time.LocalDate): List<Track> {
        val api = client ?: return emptyList()
        val plays = history.mostPlayedBetween(from, to).map { it.title to it.artist.orEmpty() }
        return app.renlevo.android.api.SimilarTracks.fetchInBatches(plays) { title, artist -> findTrackByTitle(api, artist, title) }
            .distinctBy { it.id }
    }

    /** The library track titled [title] by [artist], or null. */
    suspend fun findTrackByTitle(api: SubsonicClient, artist: String, title: String): Track? =
        enrichment.matchInLibrary(api, artist, title)

    /** Plays waiting to be counted by the server or the linked services. */
    val scrobbleQueue = ScrobbleQueue({ serverConfig.value?.let { DownloadManager.serverKeyFor(it.baseUrl, it.username) } }, enrichment)

    /** Sends the plays kept while the server or a service could not be reached. */
    fun retryPendingSubmissions() {
        client?.let { api -> scope.launchSubmissionRetry(this, api) }
    }

    private val nowPlaying = NowPlayingReporter(scope, { client }, enrichment, { store.current.playback.scrobble })

    fun lastNowPlayingId(): String? = nowPlaying.lastNowPlayingId

    fun setLastNowPlayingId(id: String?) {
        nowPlaying.lastNowPlayingId = id
    }

    fun lastNowPlayingMillis(): Long = nowPlaying.lastNowPlayingMillis

    fun setLastNowPlayingMillis(millis: Long) {
        nowPlaying.lastNowPlayingMillis = millis
    }

    /** The track a skipped now-playing ping was logged for. */
    fun nowPlayingId(): String? = nowPlaying.skipNoticeId

    fun setNowPlayingId(id: String?) {
        nowPlaying.skipNoticeId = id
    }

    fun wasPlaying(): Boolean = nowPlaying.wasPlaying

    fun setPlaying(playing: Boolean) {
        nowPlaying.wasPlaying = playing
    }

    /** Tracks kept on this device already, which a play does not download again. */
    fun processedTracks(): Set<String> = downloadEntries.value.keys

    fun downloads(): DownloadManager = downloads

    /** [track] plays: its play-state report moves on. */
    fun updateTrack(track: Track, state: app.renlevo.desktop.player.PlayerState) =
        nowPlaying.report(track.id, state.positionMs, true, exclusions.rules().isExcluded(track, app.renlevo.android.model.QueueMode.SCROBBLE))

    /** The pause report while [track] is held, and the now-playing [ping] when one is due. */
    fun updateTrackState(
        track: Track,
        state: app.renlevo.desktop.player.PlayerState,
        excluded: Boolean,
        ping: app.renlevo.android.model.NowPlaying.Ping.Payload?,
    ) {
        if (!state.isPlaying) nowPlaying.report(track.id, state.positionMs, false, excluded)
        ping?.let { nowPlaying.ping(track, it) }
    }

    /** The player ended or holds no track: the play-state report for [track] (null: nothing plays). */
    fun finishTrack(track: Track?, state: app.renlevo.desktop.player.PlayerState, playing: Boolean) =
        nowPlaying.report(track?.id, state.positionMs, playing)

    /** What the user loved on ListenBrainz, for the favourites catch-up. */
    suspend fun listenBrainzLovedForCatchUp(): List<app.renlevo.android.api.enrich.LovedTrack> =
        enrichment.lovedTracks(app.renlevo.android.model.ListenerSource.LISTENBRAINZ)

    /** The songs starred on the server, in every library, for the favourites catch-up; none while signed out. */
    suspend fun starredForCatchUp(): List<Track> = client?.getStarred()?.tracks.orEmpty()

    /** Last.fm's biography and similar artists for [name]. */
    suspend fun findArtistEnrichment(name: String): app.renlevo.android.api.enrich.ArtistEnrichment? =
        enrichment.artistInfo(name)

    private val listenerReading = MutableStateFlow<ListenerReading?>(null)

    /** The listener count shown for the album open. */
    internal fun listenerReadingFlow(): MutableStateFlow<ListenerReading?> = listenerReading

    init {
        // The collector's per-track state lives here, across the collector's emissions.
        val lastTrackId = kotlin.jvm.internal.Ref.ObjectRef<String?>()
        val started = kotlin.jvm.internal.Ref.BooleanRef()
        scope.launch { playback.playbackState.collect(ScrobbleTrackCollector(this@AppState, scope, lastTrackId, started)) }
        // The services' recent plays join the history when an account is linked, and at start.
        scope.launch { enrichmentAccounts.collect { history.refresh() } }
        scope.launch {
            playback.playbackState.map { it.isEnded }.distinctUntilChanged().filter { it && autoMixOn }.collect { extendQueueByAutoMix() }
        }
    }

    // ==== Rockbox ====

    /** The Rockbox player plugged in: mounts are polled every two seconds, a granted one connects by itself. */
    val rockbox = app.renlevo.desktop.rockbox.RockboxSessionState(
        grantedNames = { store.current.rockboxGrantedVolumes.toSet() },
        onGranted = { name -> store.update { it.copy(rockboxGrantedVolumes = (it.rockboxGrantedVolumes + name).distinct()) } },
    )

    /** Writes tracks and playlists onto the player. */
    val rockboxSink = app.renlevo.desktop.rockbox.RockboxPlaylistSink(httpClient, scope)

    /** Submits the plays logged on the player; its history lives in the data folder. */
    val rockboxScrobbles = app.renlevo.desktop.rockbox.ScrobbleSubmitter(app.renlevo.desktop.data.DataDirectories.dataDir().resolve("rockbox-scrobbles.json").toFile())

    /** Syncs the player with the selection stored on it; runs by itself on connect when auto-sync is on. */
    val rockboxService = app.renlevo.desktop.rockbox.RockboxService(rockboxSink, { client }, { serverConfig.value }, rockboxScrobbles)

    init {
        rockbox.start(scope)
        scope.launch {
            rockbox.device.collect { library ->
                val settings = store.current
                if (library != null && settings.rockboxAutoSync) {
                    rockboxService.sync(library, settings.rockboxAutoSyncReadBack, app.renlevo.desktop.scenes.RockboxMapper.fromSettings(settings))
                }
            }
        }
    }

    /** Sends [album] to the player, with a playlist of its name. */
    fun sendAlbumToRockbox(album: app.renlevo.android.model.Album) {
        scope.launch { AlbumRockboxSyncCoroutine(rockbox, this@AppState, rockboxSink, album).launchCoroutine(this) }
    }

    /** Sends what [request] names (songs, an album, an artist's albums, a playlist) to the player. */
    fun sendToPlayer(request: PlaybackRequest) {
        scope.launch { PlaybackRequestLoader(rockbox, this@AppState, request, itemContext, rockboxSink).runSuspend(this) }
    }

    init {
        // The sync screen names the server a player came from after the servers saved here.
        app.renlevo.desktop.rockbox.ServerIdentity.Resolver.install(app.renlevo.desktop.rockbox.ServerIdentity.Resolver { savedServers.value })
    }

    /** Ejects the player and lets it go. */
    fun ejectRockbox() {
        val library = rockbox.device.value ?: return
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            RockboxStopCoroutine(library).invoke(this)
            rockbox.clear()
        }
    }

    // ==== Library Doctor ====

    /** The Library Doctor over the server signed in to; its files live under the data folder. */
    val libraryDoctor: app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel by lazy {
        app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel.create(scope, httpClient, { client }, { serverConfig.value?.baseUrl }).also { doctor ->
            // Opening it (the sidebar, an album page's note) shows its page; hiding it leaves the page.
            val show = { while (closeDetail()) Unit; navigate(SidebarItem.LIBRARY_DOCTOR) }
            app.renlevo.desktop.scenes.followLibraryDoctor(scope, doctor.ui, show) {
                if (destination.value == SidebarItem.LIBRARY_DOCTOR && !back()) navigate(SidebarItem.HOME, addToBackStack = false)
            }
        }
    }

    // ==== Terminal client and command-line requests ====

    /** Plays what a command line names: a stream URL, a file, or a server id. */
    private val itemOpener = ItemOpener({ client }, playback)

    private val lyrics = LyricsService()

    /** Fetches lyrics from the server, keeping those found in [lyricsCacheDir]. */
    fun lyricsService(): LyricsService = lyrics

    /** Where fetched lyrics are kept, one file per track. */
    fun lyricsCacheDir(): File = app.renlevo.desktop.data.DataDirectories.dataDir().resolve("lyrics").toFile()
}

/** The hub under the names its callers use. */
typealias AppContext = AppState
typealias DesktopViewModel = AppState

/** Where the window opens after signing in. */
enum class StartupDestination {
    SETUP_WIZARD,
}
