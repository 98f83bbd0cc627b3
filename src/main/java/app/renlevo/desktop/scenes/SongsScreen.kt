/*
 * Shows the Songs page and, while songs are picked, a bar of bulk actions under it. The chosen
 * collection and the list-or-table mode come from the settings store and are written back there
 * when they change. The songs come from the songs library state and are narrowed by the library
 * filter when one is set. The same selection held in the library view drives both the table and
 * the bar. SelectionActionsRow acts on the songs passed to it through the shared library actions
 * and clears the choice through its onDone callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.TrackSelection
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.LibraryDetail
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.filterLibrary
import kotlinx.coroutines.launch

/**
 * The Songs destination: [SongsScene] over the hub's [app.renlevo.desktop.SongsLibrary], the
 * collection and the list/table choice kept in the settings, and the bar of actions for the songs
 * chosen with Ctrl and Shift.
 */
@Composable
fun SongsScreen(model: AppState) {
    // The library keeps paging, search and selection state across recompositions; this function
    // only reads it and forwards events to it.
    val library = model.songsLibrary
    val actions = model.libraryActions
    val state by library.state.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val server by model.serverConfig.collectAsState()
    val player by model.playback.playbackState.collectAsState()
    val starred by actions.starred.collectAsState()
    val ratings by actions.ratings.collectAsState()
    val downloads by model.downloadEntries.collectAsState()
    val narrowed by model.filteredLibrary.collectAsState()
    val scope = rememberCoroutineScope()
    // The collection is rebuilt from the stored key, and onCategoryChange writes next.key back, so
    // a picked collection survives a restart.
    val collection = TrackCollection.fromKey(settings.songsSort)
    // Loads the first page for the collection, again after the server or the folders changed.
    LaunchedEffect(collection, server, settings.selectedLibraryIds, state.tracks.isEmpty()) { library.start(collection) }
    val view = library.view
    // The songs on screen, as SongsScene lists them, for the selection bar.
    val tracks = filterLibrary(state.tracks, narrowed?.tracks, false, Track::id)
    // Search results go through the same narrowing as the plain list, with the flag set to true
    // instead of false.
    val results = filterLibrary(state.searchResults, narrowed?.tracks, true, Track::id)
    // The list is recomputed only when one of these keys changes. The plain list, the search
    // results, the searching flag and the collection are all keys because each can change which
    // songs are shown.
    val shown = remember(tracks, results, state.searching, collection) {
        val source = if (state.searching) results else tracks
        // With All Songs and no search, the loaded list is used as it is. A search, or any other
        // collection, is first passed through collection.select, so searching under All Songs
        // still goes through ALL.select.
        if (state.searching || collection != TrackCollection.ALL) collection.select(source) else source
    }
    // The chosen songs follow the order of the shown list. Selected ids that are no longer shown,
    // for example after a search, are left out, so the bar's count can be below the size of the
    // selection.
    val chosen = shown.filter { it.id in view.selection.ids }
    // The bar's visibility depends on the raw selected ids, not on chosen, so it stays up even
    // when every selected song is hidden.
    val selecting = view.selection.ids.isNotEmpty()
    StandsTheBarDownWhileSelecting(selecting)
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            // SongsScene gets the plain list and the search results separately. A rating set in
            // this session wins over the track's own userRating, which in turn wins over 0. Active
            // downloads are the download entry keys that the download store reports as downloaded.
            SongsScene(
                listState = library.listState,
                tracks = tracks,
                isLoading = state.loading,
                error = state.error,
                activeCategory = collection,
                onCategoryChange = { next ->
                    model.settingsStore.update { it.copy(songsSort = next.key) }
                    library.setCollection(next)
                },
                onPlayTrackAt = actions::play,
                onShuffle = {
                    // All Songs shuffles a sample of the whole library; a collection or the library filter its own songs.
                    if (collection == TrackCollection.ALL && !state.searching && narrowed == null) {
                        // The random sample is fetched in the screen's coroutine scope, which
                        // Compose cancels when SongsScreen leaves the composition.
                        scope.launch { actions.shuffle(library.randomSongs()) }
                    } else {
                        // Here the shuffle uses exactly the songs on screen, after the collection,
                        // the search and the library filter.
                        actions.shuffle(shown)
                    }
                },
                onRetry = library::retry,
                onLoadMore = library::loadMore,
                onSearchTextChange = library::search,
                searchQuery = state.query,
                isSearching = state.searching,
                isSearchLoading = state.searchLoading,
                searchResults = results,
                albumFilter = actions.favorites(starred),
                activeDownloads = downloads.keys.filterTo(HashSet()) { model.downloads().isDownloaded(it) },
                isPlaying = player.isPlaying,
                onPlayNext = { actions.playNext(listOf(it)) },
                onAddToQueue = { actions.addToQueue(listOf(it)) },
                onAddToPlaylist = { actions.addToPlaylist(listOf(it)) },
                onTrackDownload = { actions.download(listOf(it)) },
                onArtistClick = { model.openDetail(LibraryDetail.Artist(it)) },
                onGoToAlbum = actions::showAlbum,
                onGoToArtist = actions::showArtist,
                onShowInfo = actions::showInfo,
                onShare = { actions.copyShareLink(it.id) },
                onToggleFavorite = actions::toggleFavorite,
                artwork = songCover(model),
                isTableMode = settings.songsAsTable,
                onTableModeChange = { table -> model.settingsStore.update { it.copy(songsAsTable = table) } },
                tableState = view,
                onPlayNextTracks = actions::playNext,
                onQueueTracks = actions::addToQueue,
                onAddTracksToPlaylist = { songs, _ -> actions.addToPlaylist(songs) },
                currentTrackId = player.track?.id,
                onRate = { track, value -> actions.rate(listOf(track.id), value) },
                ratingOf = { ratings[it.id] ?: it.userRating ?: 0 },
                onOpenLink = actions::openLink,
            )
        }
        // Select All stores the ids of the shown songs in a LinkedHashSet, so they keep display
        // order. Done replaces the selection with an empty one, which hides this bar.
        if (selecting) {
            SelectionActionsRow(
                chosen = chosen,
                totalCount = shown.size,
                onSelectAll = { view.selection = TrackSelection.Selection(shown.mapTo(LinkedHashSet()) { it.id }) },
                onDone = { view.selection = TrackSelection.Selection() },
                model = model,
            )
        }
    }
}

/**
 * The multi-select bar under a list of songs, with Done beside it: Select All, Play (then the
 * choice ends), Queue, Playlist, Rate, Download.
 */
@Composable
fun SelectionActionsRow(
    chosen: List<Track>,
    totalCount: Int,
    onSelectAll: () -> Unit,
    onDone: () -> Unit,
    model: AppState,
) {
    val actions = model.libraryActions
    // The action bar takes all the width left over after the Done toggle.
    Row(Modifier.fillMaxWidth().background(AppTheme.colors.surface), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // Only Play ends the choice after acting, while Queue, Playlist, Download and Rate
            // keep the songs selected. sendToPlayer is called during composition and its result is
            // passed on, whereas the other actions are lambdas that run on click.
            MultiSelectActionBar(
                selectedCount = chosen.size,
                totalCount = totalCount,
                onSelectAll = onSelectAll,
                onPlay = { actions.play(chosen); onDone() },
                onQueue = { actions.addToQueue(chosen) },
                onPlaylist = { actions.addToPlaylist(chosen) },
                onDownload = { actions.download(chosen) },
                onRockbox = actions.sendToPlayer(chosen),
                onRate = { value -> actions.rate(chosen.map { it.id }, value) },
            )
        }
        // The toggle is always shown as selected and enabled, so a click on it can only clear the
        // choice.
        Box(Modifier.padding(end = Spacing.medium)) { SelectToggleButton(selected = true, enabled = true, onClick = onDone) }
    }
}
