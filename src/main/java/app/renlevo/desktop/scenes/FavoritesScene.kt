package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.DateTimeParser
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.FavoriteStates
import app.renlevo.desktop.LibraryDetail
import app.renlevo.android.api.FavoriteKind
import androidx.compose.foundation.lazy.grid.GridItemSpan
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import kotlinx.coroutines.launch

/** The orders of the Favorites tabs; each tab offers those [appliesTo] names it. */
internal enum class FavoritesSort(val label: String, private val appliesTo: Set<FavoritesTab>) {
    RECENT("Recently starred", FavoritesTab.entries.toSet()),
    NAME("Name", FavoritesTab.entries.toSet()),
    ARTIST("Artist", setOf(FavoritesTab.ALBUMS, FavoritesTab.SONGS)),
    ALBUM("Album", setOf(FavoritesTab.SONGS)),
    YEAR("Year", setOf(FavoritesTab.ALBUMS));

    companion object {
        fun of(tab: FavoritesTab): List<FavoritesSort> = entries.filter { tab in it.appliesTo }

        /** The sort a setting names for [tab]; the recently starred first by default. */
        fun of(tab: FavoritesTab, key: String?): FavoritesSort = of(tab).firstOrNull { it.name == key } ?: RECENT
    }
}

/** Newest star first; items starred here and not yet reloaded (no star time) lead. */
private fun <T> starOrder(starredAt: (T) -> String?): Comparator<T> =
    compareByDescending { item: T -> starredAt(item)?.let(DateTimeParser::parseMillis) ?: Long.MAX_VALUE }

internal fun sortFavoriteTracks(tracks: List<Track>, sort: FavoritesSort): List<Track> = when (sort) {
    FavoritesSort.RECENT -> tracks.sortedWith(starOrder(Track::starredAt))
    FavoritesSort.ARTIST -> tracks.sortedWith(compareBy<Track>({ (it.artist ?: "").lowercase() }, { (it.album ?: "").lowercase() }, { it.trackNumber ?: 0 }))
    FavoritesSort.ALBUM -> tracks.sortedWith(compareBy<Track>({ (it.album ?: "").lowercase() }, { it.discNumber ?: 0 }, { it.trackNumber ?: 0 }))
    else -> tracks.sortedBy { it.title.lowercase() }
}

internal fun sortFavoriteAlbums(albums: List<Album>, sort: FavoritesSort): List<Album> = when (sort) {
    FavoritesSort.RECENT -> albums.sortedWith(starOrder(Album::starredAt))
    FavoritesSort.ARTIST -> albums.sortedWith(compareBy<Album>({ (it.artist ?: "").lowercase() }, { it.sortKey.lowercase() }))
    FavoritesSort.YEAR -> albums.sortedWith(compareBy<Album> { it.year == null }.thenByDescending { it.year }.thenBy { it.sortKey.lowercase() })
    else -> albums.sortedBy { it.sortKey.lowercase() }
}

internal fun sortFavoriteArtists(artists: List<Artist>, sort: FavoritesSort): List<Artist> = when (sort) {
    FavoritesSort.RECENT -> artists.sortedWith(starOrder(Artist::starredAt))
    else -> artists.sortedBy { it.sortKey.lowercase() }
}

/**
 * The Favorites screen: the starred artists, albums and songs in three tabs, each sorted (the
 * choice is kept per tab) and filtered. The stars still waiting in the sync queue and those
 * changed in this session are laid over the server's list, so a change shows at once. Offline it
 * shows the downloaded songs starred when last seen. Songs play from the row; albums and artists
 * open as detail pages.
 */
@Composable
fun FavoritesScene(model: AppState) {
    val actions = model.libraryActions
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val results by model.favorites.results.collectAsState()
    val loading by model.favorites.loading.collectAsState()
    val error by model.favorites.error.collectAsState()
    val pending by model.syncQueue.pendingFavorites.collectAsState()
    val changes by actions.starred.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val playerState by model.playback.playbackState.collectAsState()
    var tab by remember { mutableStateOf(FavoritesTab.SONGS) }
    var query by remember { mutableStateOf("") }
    val selection = rememberSelectionState<String>()

    LaunchedEffect(Unit) { model.favorites.refresh() }

    val merged: SearchResults? = remember(results, pending, changes) {
        results?.let { FavoriteStates.mergeResults(it, pending, pending, null) }?.let { kept ->
            // Unstarred in this session: gone before the next load says so.
            SearchResults(
                kept.artists.filter { changes[it.id] != false },
                kept.albums.filter { changes[it.id] != false },
                kept.tracks.filter { changes[it.id] != false },
            )
        }
    }
    val sortKey = when (tab) {
        FavoritesTab.SONGS -> settings.favoritesTrackSort
        FavoritesTab.ALBUMS -> settings.favoritesAlbumSort
        FavoritesTab.ARTISTS -> settings.favoritesArtistSort
    }
    val sort = FavoritesSort.of(tab, sortKey)
    val tracks = remember(merged, sort, query) {
        sortFavoriteTracks(merged?.tracks.orEmpty().filter { matchesAny(query, it.title, it.artist, it.album) }, sort)
    }
    val albums = remember(merged, sort, query) {
        sortFavoriteAlbums(merged?.albums.orEmpty().filter { matchesAny(query, it.name, it.artist) }, sort)
    }
    val artists = remember(merged, sort, query) {
        sortFavoriteArtists(merged?.artists.orEmpty().filter { matchesAny(query, it.name) }, sort)
    }
    val count = when (tab) {
        FavoritesTab.SONGS -> tracks.size
        FavoritesTab.ALBUMS -> albums.size
        FavoritesTab.ARTISTS -> artists.size
    }
    val openAlbum = { id: String -> model.openDetail(LibraryDetail.Album(id)) }
    val openArtist = { id: String -> model.openDetail(LibraryDetail.Artist(id)) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            val gridState = rememberLazyGridState()
            LazyVerticalGrid(
                columns = GridCells.Adaptive(170.dp),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(if (tab == FavoritesTab.SONGS) 0.dp else Spacing.medium),
            ) {
                fullSpan {
                    SceneHeader("Favorites") {
                        PopupChip(sort.label, FavoritesSort.of(tab), { it.label }) { choice ->
                            model.settingsStore.update {
                                when (tab) {
                                    FavoritesTab.SONGS -> it.copy(favoritesTrackSort = choice.name)
                                    FavoritesTab.ALBUMS -> it.copy(favoritesAlbumSort = choice.name)
                                    FavoritesTab.ARTISTS -> it.copy(favoritesArtistSort = choice.name)
                                }
                            }
                        }
                        FilterField(query, { query = it }, "Filter favorites…")
                    }
                }
                fullSpan {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = Spacing.small),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FavoritesTab.entries.forEach { entry -> TabChip(entry.label, entry == tab) { tab = entry; selection.select(emptySet()) } }
                        Box(Modifier.weight(1f))
                        if (tab == FavoritesTab.SONGS && tracks.isNotEmpty()) {
                            ActionButton(Icons.Filled.PlayArrow, "Play", { actions.play(tracks) }, primary = true)
                            ActionButton(Icons.Filled.Shuffle, "Shuffle", { actions.shuffle(tracks) })
                        }
                    }
                }
                val message = error
                when {
                    merged == null && loading -> fullSpan { FavoritesSceneSingletons.getFavoritesLambda()() }
                    merged == null && message != null -> fullSpan { ErrorState(message, { scope.launch { model.favorites.refresh() } }) }
                    message != null -> fullSpan { ErrorBanner(message, { scope.launch { model.favorites.refresh() } }) }
                }
                if (merged != null && count == 0) {
                    fullSpan {
                        if (query.isBlank()) EmptyState(tab.emptyTitle, tab.emptyDetail, Icons.Filled.Star)
                        else EmptyState("No matches", "No favorite matches “$query”.")
                    }
                }
                when (tab) {
                    FavoritesTab.SONGS -> itemsIndexed(tracks, key = { _, t -> t.id }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, track ->
                        TrackListRow(
                            track = track,
                            isCurrent = playerState.track?.id == track.id,
                            selection = selection,
                            onClick = { actions.play(tracks, index) },
                            menuItems = { t, _ -> collectionTrackMenu(model, t, tracks, index, selection) },
                            coverArt = songCover(model),
                            index = index,
                            tracks = tracks,
                            isPlaying = playerState.track?.id == track.id && playerState.isPlaying,
                            isFavorite = true,
                            onFavoriteClick = { actions.setFavorite(FavoriteKind.SONG, track.id, false) },
                        )
                    }
                    FavoritesTab.ALBUMS -> itemsIndexed(albums, key = { _, a -> a.id }) { _, album ->
                        // Every album here is a favourite, whatever flag the load gave it.
                        val starred = album.copy(starredAt = album.starredAt ?: "starred")
                        contextMenuArea(items = { actions.albumMenu(starred) }) {
                            libraryAlbumTile(
                                album = album,
                                onClick = { openAlbum(album.id) },
                                renderArtwork = { id, m -> libraryCover(model, id, Icons.Filled.Album, m) },
                                onPlay = { actions.playAlbum(album) },
                                onShuffle = { actions.playAlbum(album, shuffled = true) },
                                onArtistClick = openArtist,
                            )
                        }
                    }
                    FavoritesTab.ARTISTS -> itemsIndexed(artists, key = { _, a -> a.id }) { _, artist ->
                        contextMenuArea(items = {
                            listOf(
                                MenuItem.ToggleItem("Open Artist") { openArtist(artist.id) },
                                MenuItem.Divider,
                                MenuItem.ToggleItem("Unfavorite") { actions.setFavorite(FavoriteKind.ARTIST, artist.id, false) },
                            )
                        }) {
                            ArtistTile(model, artist) { openArtist(artist.id) }
                        }
                    }
                }
            }
            ScrollableContainer(gridState, Modifier.align(Alignment.CenterEnd))
        }
        CollectionSelectionBar(model, selection, tracks)
    }
}

/** The multi-selection bar under a track list while some of its [tracks] are selected. */
@Composable
internal fun CollectionSelectionBar(model: AppState, selection: SelectionState<String>, tracks: List<Track>) {
    val selected = tracks.filter { selection.isSelected(it.id) }
    StandsTheBarDownWhileSelecting(selected.isNotEmpty())
    if (selected.isEmpty()) return
    MultiSelectActionBar(
        selectedCount = selected.size,
        totalCount = tracks.size,
        onSelectAll = { selection.select(tracks.map(Track::id).toSet()) },
        onPlay = { model.libraryActions.play(selected) },
        onQueue = { model.libraryActions.addToQueue(selected) },
        onPlaylist = { model.libraryActions.addToPlaylist(selected) },
        onDownload = { model.libraryActions.download(selected) },
        onRockbox = null,
        onRate = { rating -> model.libraryActions.rate(selected.map(Track::id), rating) },
    )
}

/** One of a page's tabs; the chosen one filled. */
@Composable
internal fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Text(
        label,
        style = Typography.label,
        color = if (selected) colors.onAccent else colors.textPrimary,
        modifier = Modifier
            .clip(RoundedCornerShape(Shapes.chip))
            .background(if (selected) colors.accent else colors.surfaceVariant)
            .onPress(onClick)
            .padding(horizontal = Spacing.medium, vertical = 6.dp),
    )
}
