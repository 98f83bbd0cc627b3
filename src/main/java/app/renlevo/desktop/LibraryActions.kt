package app.renlevo.desktop

import app.renlevo.android.api.AppMode
import app.renlevo.android.api.FavoriteKind
import app.renlevo.android.api.starToggler
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.ExternalLinks
import app.renlevo.android.model.MusicBrainzLinks
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistSplitter
import app.renlevo.android.model.Track
import app.renlevo.desktop.scenes.AlbumMenuBuilder
import app.renlevo.desktop.scenes.LocalSettings
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.buildRatingItems
import app.renlevo.desktop.scenes.songContextMenuItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * What the library screens do to songs and albums: play and queue them, add them to a playlist
 * (asking first about songs already in it), star and rate them (kept for later while offline),
 * copy a share link, open their pages on the web, download them, and show one song's details.
 * The menus of the track rows and album tiles are built here, so every screen offers the same.
 */
class LibraryActions(private val app: AppState, private val scope: CoroutineScope) {
    /** Songs waiting for a playlist to be chosen; null while no choice is asked. */
    data class PlaylistRequest(val tracks: List<Track>)

    /** Some of [tracks] are already in [playlist]: ask whether to add them again. */
    data class DuplicateAdd(val playlist: Playlist, val tracks: List<Track>, val split: PlaylistSplitter.SplitResult)

    private val infoTrackState = MutableStateFlow<Track?>(null)
    private val playlistRequestState = MutableStateFlow<PlaylistRequest?>(null)
    private val duplicateState = MutableStateFlow<DuplicateAdd?>(null)
    private val starredState = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    private val ratingState = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** The song whose details (Get Info) show; null while none. */
    val infoTrack: StateFlow<Track?> = infoTrackState.asStateFlow()
    val playlistRequest: StateFlow<PlaylistRequest?> = playlistRequestState.asStateFlow()
    val duplicateAdd: StateFlow<DuplicateAdd?> = duplicateState.asStateFlow()

    /** Stars and unstars made in this session, by item id, ahead of the next load from the server. */
    val starred: StateFlow<Map<String, Boolean>> = starredState.asStateFlow()

    /** Ratings given in this session, by item id. */
    val ratings: StateFlow<Map<String, Int>> = ratingState.asStateFlow()

    /** The favourites as the rows show them: each item's own flag with this session's changes on top. */
    fun favorites(changes: Map<String, Boolean>): AlbumFilter = AlbumFilter.default().copy(starredOverride = changes)

    // ---- Playing ----

    fun play(tracks: List<Track>, index: Int = 0) = app.playback.startQueue(tracks, index.coerceIn(0, (tracks.size - 1).coerceAtLeast(0)))

    fun shuffle(tracks: List<Track>) = app.playback.playShuffled(tracks)

    fun playNext(tracks: List<Track>) = app.playback.playNext(tracks)

    fun addToQueue(tracks: List<Track>) = app.playback.appendToQueue(tracks)

    /** Loads [album]'s songs and plays them from the first, or shuffled. */
    fun playAlbum(album: Album, shuffled: Boolean = false) {
        scope.launch {
            PlayAlbumCoroutine(app, { tracks, _ -> if (shuffled) shuffle(tracks) else play(tracks) }, album).runWith(this)
        }
    }

    fun playAlbumNext(album: Album) {
        scope.launch { PlayAlbumCoroutine(app, { tracks, _ -> playNext(tracks) }, album).runWith(this) }
    }

    fun addAlbumToQueue(album: Album) {
        scope.launch { AddAlbumCoroutine(app, album).runWith(this) }
    }

    // ---- Playlists ----

    /** Asks which playlist [tracks] go to. */
    fun addToPlaylist(tracks: List<Track>) {
        if (tracks.isNotEmpty()) playlistRequestState.value = PlaylistRequest(tracks)
    }

    /** Loads [album]'s songs, then asks which playlist they go to. */
    fun addAlbumToPlaylist(album: Album) {
        scope.launch { PlayAlbumCoroutine(app, { tracks, _ -> addToPlaylist(tracks) }, album).runWith(this) }
    }

    fun dismissPlaylistRequest() {
        playlistRequestState.value = null
    }

    /**
     * [tracks] go to [playlist]: the songs not in it yet are added at once; when some are
     * there already, the duplicate prompt asks first.
     */
    fun chooseTarget(playlist: Playlist, tracks: List<Track>) {
        playlistRequestState.value = null
        val api = app.client ?: return
        scope.launch {
            val existing = runCatching { api.getPlaylistWithTracks(playlist.id).second.map { it.id } }
                .getOrElse { return@launch notify("Could not open ${playlist.name}", it.message.orEmpty()) }
            val split = PlaylistSplitter.split(tracks.map { it.id }, existing)
            if (split.hasDuplicates) {
                duplicateState.value = DuplicateAdd(playlist, tracks, split)
            } else {
                appendTo(playlist, split.fresh)
            }
        }
    }

    /** The answer to the duplicate prompt: add only the songs not in the playlist, or all of them again. */
    fun resolveDuplicates(onlyNew: Boolean) {
        val pending = duplicateState.value ?: return
        duplicateState.value = null
        scope.launch { appendTo(pending.playlist, if (onlyNew) pending.split.fresh else pending.split.requested) }
    }

    fun dismissDuplicates() {
        duplicateState.value = null
    }

    /** A new playlist called [name] holding [tracks]. */
    fun createPlaylist(name: String, tracks: List<Track>) {
        playlistRequestState.value = null
        val api = app.client ?: return
        scope.launch {
            runCatching { api.createPlaylist(name.trim(), tracks.map { it.id }) }
                .onSuccess { notify("Playlist created", "${songCount(tracks.size)} in $name"); refreshPlaylists() }
                .onFailure { notify("Could not create $name", it.message.orEmpty()) }
        }
    }

    private suspend fun appendTo(playlist: Playlist, ids: List<String>) {
        val api = app.client ?: return
        if (ids.isEmpty()) return
        runCatching { api.updatePlaylist(playlist.id, ids) }
            .onSuccess { notify("Added to ${playlist.name}", songCount(ids.size)); refreshPlaylists() }
            .onFailure { notify("Could not add to ${playlist.name}", it.message.orEmpty()) }
    }

    private suspend fun refreshPlaylists() {
        val api = app.client ?: return
        runCatching { api.getPlaylists2() }.onSuccess { app.serverSession.playlists.value = it }
    }

    // ---- Favourites and ratings ----

    /** Whether the item [id] with its own flag [starred] shows as a favourite now. */
    fun isStarred(id: String, starred: Boolean): Boolean = starredState.value[id] ?: starred

    fun ratingOf(id: String, rating: Int?): Int = ratingState.value[id] ?: rating ?: 0

    fun toggleFavorite(track: Track) = setFavorite(track, !isStarred(track.id, track.isStarred))

    /** Stars or unstars [track]; a star also loves it on the services whose "Sync favorites" switch is on. */
    fun setFavorite(track: Track, starred: Boolean) {
        setFavorite(FavoriteKind.SONG, track.id, starred)
        if (starred) app.loveTrack(track, favoritesSync = true)
    }

    fun toggleFavorite(album: Album) = setFavorite(FavoriteKind.ALBUM, album.id, !isStarred(album.id, album.isStarred))

    /**
     * Stars or unstars the item: at once on the server, or, while offline or when the server can't
     * be reached, kept in the sync queue until it can.
     */
    fun setFavorite(kind: FavoriteKind, id: String, starred: Boolean) {
        starredState.update { it + (id to starred) }
        val api = app.client
        if (api == null || AppMode.isOffline()) {
            app.syncQueue.queueFavorite(kind, id, starred)
            return
        }
        scope.launch {
            runCatching { starToggler { api }(kind, id, starred) }
                .onFailure { app.syncQueue.queueFavorite(kind, id, starred) }
        }
    }

    /** Rates each of [ids] (0 clears); kept for later the same way as stars. */
    fun rate(ids: List<String>, rating: Int) {
        ratingState.update { current -> current + ids.associateWith { rating } }
        val api = app.client
        if (api == null || AppMode.isOffline()) {
            ids.forEach { app.syncQueue.queueRating(it, rating) }
            return
        }
        scope.launch {
            ids.forEach { id ->
                runCatching { api.setRating(id, rating) }.onFailure { app.syncQueue.queueRating(id, rating) }
            }
        }
    }

    // ---- Sharing, links, details, downloads ----

    /** Creates a share link for the song or album [id] and copies it to the clipboard. */
    fun copyShareLink(id: String) {
        scope.launch { CopyShareLinkLambda(app, { message -> notify(message) }, id).runWithScope(this) }
    }

    fun openLink(url: String) {
        if (!app.openUrl(url)) notify("Could not open the browser", url)
    }

    fun showInfo(track: Track) {
        infoTrackState.value = track
    }

    fun dismissInfo() {
        infoTrackState.value = null
    }

    fun download(tracks: List<Track>) {
        scope.launch { app.downloads().downloadTracks(tracks) }
    }

    fun showAlbum(track: Track) {
        track.albumId?.let { app.openDetail(LibraryDetail.Album(it)) }
    }

    fun showArtist(track: Track) {
        track.artistId?.let { app.openDetail(LibraryDetail.Artist(it)) }
    }

    // ---- Menus ----

    /**
     * The context menu of the row of [track], at [index] of [tracks]: Play (the list from this
     * row), Play Next, Add to Queue, Add to Playlist, Get Info, Show Album and Artist, Favorite,
     * Rate, Download, Select (when [onSelect] is given), Copy Share Link and the web pages.
     */
    fun trackMenu(
        track: Track,
        tracks: List<Track>,
        index: Int,
        onSelect: ((Track) -> Unit)? = null,
        onRemoveFromPlaylist: (() -> Unit)? = null,
    ): List<MenuItem> = LocalSettings.buildTrackMenu(
        track = track,
        onPlay = { play(tracks, index) },
        onPlayNext = { playNext(listOf(it)) },
        onAddToQueue = { addToQueue(listOf(it)) },
        onAddToPlaylist = { addToPlaylist(listOf(it)) },
        onGetInfo = ::showInfo,
        onRemoveFromPlaylist = onRemoveFromPlaylist,
        onShowAlbum = ::showAlbum,
        onShowArtist = ::showArtist,
        onRate = { t, value -> rate(listOf(t.id), value) },
        onDownload = if (app.downloads().isDownloaded(track.id)) null else { t -> download(listOf(t)) },
        onCopyShareLink = { copyShareLink(it.id) },
        onGroupSelected = onSelect,
        onLinkSelected = ::openLink,
        onFavoriteToggle = ::toggleFavorite,
        isFavorite = isStarred(track.id, track.isStarred),
        rating = ratingOf(track.id, track.userRating),
    ) + sendToPlayerItems { PlaybackRequest.Tracks(listOf(track.id)) }

    /** The context menu of several chosen songs: play, queue, add to a playlist, rate. */
    fun selectionMenu(tracks: List<Track>): List<MenuItem> = songContextMenuItems(
        songs = tracks,
        onPlay = { play(it) },
        onPlayNext = ::playNext,
        onQueue = ::addToQueue,
        onAddToPlaylist = { songs, _ -> addToPlaylist(songs) },
        onShowAlbum = ::showAlbum,
        onShowArtist = ::showArtist,
        onShowMusicBrainz = ::openLink,
        onRate = { songs, value -> rate(songs.map { it.id }, value) },
    ) + sendToPlayerItems { PlaybackRequest.Tracks(tracks.map { it.id }) }

    /**
     * The menu of an album tile or page: Play, Shuffle, Play Next, Add to Queue, Add to Playlist,
     * Favorite, Rate, Show Artist, Copy Share Link, the web pages, and the Library Doctor's
     * ignore switch.
     */
    fun albumMenu(album: Album): List<MenuItem> = buildList {
        add(MenuItem.ToggleItem("Play") { playAlbum(album) })
        add(MenuItem.ToggleItem("Shuffle") { playAlbum(album, shuffled = true) })
        add(MenuItem.Divider)
        add(MenuItem.ToggleItem("Play Next") { playAlbumNext(album) })
        add(MenuItem.ToggleItem("Add to Queue") { addAlbumToQueue(album) })
        add(MenuItem.ToggleItem("Add to Playlist") { addAlbumToPlaylist(album) })
        add(MenuItem.ToggleItem("Download") { app.downloadAlbum(album.id) })
        if (app.rockbox.device.value != null) add(MenuItem.ToggleItem("Send to Player") { app.sendAlbumToRockbox(album) })
        add(MenuItem.Divider)
        val favorite = isStarred(album.id, album.isStarred)
        add(MenuItem.ToggleItem(if (favorite) "Unfavorite" else "Favorite") { toggleFavorite(album) })
        add(MenuItem.SubmenuItem("Rate", buildRatingItems(ratingOf(album.id, album.userRating)) { rate(listOf(album.id), it) }))
        album.artistId?.let { artistId ->
            add(MenuItem.Divider)
            add(MenuItem.ToggleItem("Show Artist") { app.openDetail(LibraryDetail.Artist(artistId)) })
        }
        add(MenuItem.Divider)
        add(MenuItem.ToggleItem("Copy Share Link") { copyShareLink(album.id) })
        ExternalLinks.lastFmUrl(album.artist)?.let { url -> add(MenuItem.ToggleItem("Show on Last.fm") { openLink(url) }) }
        ExternalLinks.listenBrainzUrl(null, album.artist)?.let { url -> add(MenuItem.ToggleItem("Show on ListenBrainz") { openLink(url) }) }
        MusicBrainzLinks.urlFor(MusicBrainzLinks.RELEASE, album.musicBrainzId)?.let { url ->
            add(MenuItem.ToggleItem("Show on MusicBrainz") { openLink(url) })
        }
        AlbumMenuBuilder.libraryDoctorMenu(album)?.let { doctor ->
            add(MenuItem.Divider)
            add(doctor)
        }
    }

    /**
     * Sends [tracks] to the Rockbox player; null while no player is connected, so a selection bar
     * leaves the action out.
     */
    fun sendToPlayer(tracks: List<Track>): (() -> Unit)? =
        if (app.rockbox.device.value == null) null else { { app.sendToPlayer(PlaybackRequest.Tracks(tracks.map { it.id })) } }

    // The "Send to Player" entry of a menu, after a divider; none while no player is connected.
    private fun sendToPlayerItems(request: () -> PlaybackRequest): List<MenuItem> =
        if (app.rockbox.device.value == null) emptyList()
        else listOf(MenuItem.Divider, MenuItem.ToggleItem("Send to Player") { app.sendToPlayer(request()) })

    private fun songCount(count: Int): String = if (count == 1) "1 song" else "$count songs"

    /** A notice in the corner of the screen. */
    private fun notify(title: String, message: String = "") {
        Notices.Popup.show(Notices.Popup(title, message, showMillis = 3_000L))
    }
}
