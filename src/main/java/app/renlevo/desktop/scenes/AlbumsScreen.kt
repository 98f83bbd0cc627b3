/*
 * Three destinations turn the app state into scenes. AlbumsScreen collects the albums library's
 * state with the server, settings and narrowed library, merges them through filterLibrary and
 * passes the library's own methods to AlbumsScene as callbacks. AlbumDetailScreen and
 * RecordLabelAlbumsScreen keep their own loading, error and attempt state, keyed on the album id
 * or label name, and fetch again whenever Retry bumps the attempt counter. Covers come from
 * albumCover, which doctorCover wraps with a Library Doctor badge, and every menu comes from
 * model.libraryActions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.api.ApiErrors
import app.renlevo.android.model.Album
import app.renlevo.android.model.AlbumWithTracks
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.LibraryDetail
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.filterLibrary

/** The Albums destination: [AlbumsScene] over the hub's [app.renlevo.desktop.AlbumsLibrary]. */
@Composable
fun AlbumsScreen(model: AppState) {
    val library = model.albumsLibrary
    val actions = model.libraryActions
    val state by library.state.collectAsState()
    val server by model.serverConfig.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val narrowed by model.filteredLibrary.collectAsState()
    // Keying on state.albums.isEmpty() rather than on the list means later pages do not restart
    // the effect, but a list that becomes empty calls start() again, as does a change of server or
    // selected libraries.
    LaunchedEffect(server, settings.selectedLibraryIds, state.albums.isEmpty()) { library.start() }
    // Read so a star from a menu redraws the menus built after it.
    actions.starred.collectAsState().value
    // The filter's albums come unsorted: they take the sort here (a random order once per change).
    val albums = remember(state.shown, narrowed, state.searching, state.sort) {
        // The remember keys decide when the merge and the sort run again: only a new shown list,
        // narrowed result, search flag or sort does it, not every recomposition.
        filterLibrary(state.shown, narrowed?.albums, state.searching, Album::id, state.sort::sorted)
    }
    // Paging, retry, sort and search all live in the library object, as does gridState, so the
    // scroll position belongs to the library and not to this composable.
    AlbumsScene(
        albums = albums,
        isLoading = state.loading,
        error = state.error,
        sort = state.sort,
        onSortChange = library::setSort,
        query = state.query,
        onQueryChange = library::search,
        isSearching = state.searching,
        isSearchLoading = state.searchLoading,
        onLoadMore = library::loadMore,
        onRetry = library::retry,
        onOpen = { model.openDetail(LibraryDetail.Album(it.id)) },
        onPlay = { actions.playAlbum(it) },
        menuItems = actions::albumMenu,
        onArtistClick = { model.openDetail(LibraryDetail.Artist(it)) },
        artwork = { doctorCover(model, it.id) },
        gridState = library.gridState,
    )
}

/**
 * The page of album [albumId], over the destination it was opened from: loads the album with its
 * songs, and again on Retry.
 */
@Composable
fun AlbumDetailScreen(model: AppState, albumId: String) {
    val actions = model.libraryActions
    // Every piece of page state is keyed on albumId, so opening another album starts again from
    // null, null, loading and attempt 0 instead of showing the previous album.
    var loaded by remember(albumId) { mutableStateOf<AlbumWithTracks?>(null) }
    var error by remember(albumId) { mutableStateOf<String?>(null) }
    var loading by remember(albumId) { mutableStateOf(true) }
    var attempt by remember(albumId) { mutableIntStateOf(0) }
    // The effect restarts on a new albumId or when Retry increments attempt; it clears the error
    // and sets loading before each fetch.
    LaunchedEffect(albumId, attempt) {
        loading = true
        error = null
        runCatching { model.albumsLibrary.album(albumId) }
            .onSuccess { loaded = it }
            // The server's "not found" (70) leaves the page saying so; other failures offer Retry.
            .onFailure { if ((it as? ApiErrors.ApiException)?.code != 70) error = it.message ?: "Could not load the album." }
        // Reached after success and failure alike, so the spinner always ends.
        loading = false
    }
    val player by model.playback.playbackState.collectAsState()
    val starred by actions.starred.collectAsState()
    val ratings by actions.ratings.collectAsState()
    val downloads by model.downloadEntries.collectAsState()
    val selection = rememberSelectionState<String>()
    val listState = rememberLazyListState()
    val album = loaded?.album
    val tracks = loaded?.tracks.orEmpty()
    // Recomputed on each recomposition, in the album's track order, from the ids held in the
    // selection.
    val chosen = tracks.filter { selection.isSelected(it.id) }
    StandsTheBarDownWhileSelecting(chosen.isNotEmpty())
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // isFavorite and isTrackFavorite prefer the starred map over the model's isStarred, so
            // a toggle shows at once; ratingOf falls back from the ratings map to userRating and
            // then to 0.
            AlbumDetailScene(
                album = album,
                tracks = tracks,
                isLoading = loading,
                error = error,
                onRetry = { attempt++ },
                onBack = { model.closeDetail() },
                currentTrackId = player.track?.id,
                isPlaying = player.isPlaying,
                onPlayTrackAt = { actions.play(tracks, it) },
                onPlay = { actions.play(tracks) },
                onShuffle = { actions.shuffle(tracks) },
                isFavorite = album != null && (starred[album.id] ?: album.isStarred),
                onToggleFavorite = { album?.let(actions::toggleFavorite) },
                albumMenu = { album?.let(actions::albumMenu).orEmpty() },
                trackMenu = { track, index -> collectionTrackMenu(model, track, tracks, index, selection) },
                isTrackFavorite = { starred[it.id] ?: it.isStarred },
                onToggleTrackFavorite = actions::toggleFavorite,
                ratingOf = { ratings[it.id] ?: it.userRating ?: 0 },
                isDownloaded = { it.id in downloads && model.downloads().isDownloaded(it.id) },
                onArtistClick = { model.openDetail(LibraryDetail.Artist(it)) },
                onLabelClick = { model.openDetail(LibraryDetail.RecordLabel(it)) },
                selection = selection,
                artwork = doctorCover(model, albumId),
                listState = listState,
                note = { LibraryDoctorAlbumBanner(model.libraryDoctor, albumId, Modifier.padding(bottom = Spacing.medium)) },
            )
        }
        // The actions row shows only while at least one track is chosen; Select All builds a
        // LinkedHashSet of ids in track order and Done clears it with emptySet().
        if (chosen.isNotEmpty()) {
            SelectionActionsRow(
                chosen = chosen,
                totalCount = tracks.size,
                onSelectAll = { selection.select(tracks.mapTo(LinkedHashSet()) { it.id }) },
                onDone = { selection.select(emptySet()) },
                model = model,
            )
        }
    }
}

/**
 * The albums of the record label [name], over the page it was opened from: found by going
 * through the server's album list, shown as they are found.
 */
@Composable
fun RecordLabelAlbumsScreen(model: AppState, name: String) {
    val actions = model.libraryActions
    var albums by remember(name) { mutableStateOf(emptyList<Album>()) }
    var loading by remember(name) { mutableStateOf(true) }
    var error by remember(name) { mutableStateOf<String?>(null) }
    var attempt by remember(name) { mutableIntStateOf(0) }
    // Unlike the other state, menuFor has no key, so an open menu is not reset by a change of
    // label name.
    var menuFor by remember { mutableStateOf<Album?>(null) }
    LaunchedEffect(name, attempt) {
        loading = true
        error = null
        // The callback replaces albums with each list found so far, and onSuccess sets the final
        // one; on failure the albums already found stay listed under the error banner.
        runCatching { model.albumsLibrary.albumsOfLabel(name) { albums = it } }
            .onSuccess { albums = it }
            .onFailure { error = it.message ?: "Could not look through the albums." }
        loading = false
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(top = Spacing.screenTop)) {
            Box(Modifier.padding(horizontal = Spacing.screenHorizontal)) { BackButton(onClick = { model.closeDetail() }) }
            // The banner sits above the scene, and its Retry bumps attempt, which restarts the
            // search from the effect above.
            error?.let { message -> Box(Modifier.padding(horizontal = Spacing.screenHorizontal)) { ErrorBanner(message, onRetry = { attempt++ }) } }
            RecordLabelAlbumsScene(
                title = name,
                albums = albums,
                loading = loading,
                onPrimary = { model.openDetail(LibraryDetail.Album(it.id)) },
                onSecondary = { actions.playAlbum(it) },
                onTertiary = { menuFor = it },
                artwork = albumCover(model),
            )
        }
        // The popup is built from actions.albumMenu at the time it shows, and dismissing it clears
        // menuFor.
        menuFor?.let { album -> MenuPopup(actions.albumMenu(album), onDismiss = { menuFor = null }) }
    }
}

/** An album's cover in a grid or on its page; the album glyph while there is none. */
private fun albumCover(model: AppState): @Composable (String?, Modifier) -> Unit =
    { id, modifier -> libraryCover(model, id, Icons.Filled.Album, modifier) }

/**
 * An album's cover, on its page and its Albums tile, with the Library Doctor's badge in its corner
 * while the last check named album [albumId] (and the option and the unlock let it show).
 */
private fun doctorCover(model: AppState, albumId: String): @Composable (String?, Modifier) -> Unit {
    // The returned lambda draws the cover for whatever id it receives, but the badge always
    // follows albumId, so callers pass the album whose badge they want.
    val cover = albumCover(model)
    return { id, modifier ->
        Box(modifier) {
            cover(id, Modifier.fillMaxSize())
            Box(Modifier.align(Alignment.TopEnd)) { tileBadge(model.libraryDoctor, albumId) }
        }
    }
}
