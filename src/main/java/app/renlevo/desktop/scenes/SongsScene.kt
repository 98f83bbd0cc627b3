package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.TrackCollectionRules
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing

private val LocalSidebarCollapsed = staticCompositionLocalOf { false }
private val LocalShowHeader = compositionLocalOf { false }
val CompactRowLocal = staticCompositionLocalOf { false }

/**
 * Shows the track list either as a table or as a lazy list of rows, never both. Both layouts share
 * the same header and the same filtered list.
 */
@Composable
fun SongsScene(
    listState: LazyListState = rememberLazyListState(),
    tracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    activeCategory: TrackCollection,
    onCategoryChange: (TrackCollection) -> Unit,
    title: String? = null,
    showTrackNumbers: Boolean = false,
    onPlayTrackAt: (List<Track>, Int) -> Unit,
    onEnqueueTrackAt: ((List<Track>, Int) -> Unit)? = null,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit = {},
    onSearchTextChange: (String) -> Unit = {},
    searchQuery: String? = null,
    isSearching: Boolean = false,
    isSearchLoading: Boolean = false,
    searchResults: List<Track> = emptyList(),
    albumFilter: AlbumFilter = AlbumFilter.default(),
    activeDownloads: Set<String> = emptySet(),
    onPlay: ((Track) -> Unit)? = null,
    isPlaying: Boolean = true,
    downloadProgress: Map<String, Int> = emptyMap(),
    onPlayTrack: ((Track, Int) -> Unit)? = null,
    onPlayNext: ((Track) -> Unit)? = null,
    onAddToQueue: ((Track) -> Unit)? = null,
    onAddToPlaylist: ((Track) -> Unit)? = null,
    onTrackDownload: ((Track) -> Unit)? = null,
    onTrackRemove: ((Track) -> Unit)? = null,
    onTrackLike: ((Track) -> Unit)? = null,
    onArtistClick: ((String) -> Unit)? = null,
    onGoToAlbum: ((Track) -> Unit)? = null,
    onGoToArtist: ((Track) -> Unit)? = null,
    onTrackRename: ((Track) -> Unit)? = null,
    onTrackMove: ((Track) -> Unit)? = null,
    onTrackMore: ((Track) -> Unit)? = null,
    onShowInfo: ((Track) -> Unit)? = null,
    onShare: ((Track) -> Unit)? = null,
    onGenreClick: ((String) -> Unit)? = null,
    onTrackSelectToggle: ((Track) -> Unit)? = null,
    isTrackSelected: (Track) -> Boolean = { false },
    onToggleFavorite: ((Track) -> Unit)? = null,
    isFavorite: (Track) -> Boolean = { false },
    artwork: @Composable (String, Modifier) -> Unit = { _, _ -> },
    isTableMode: Boolean = false,
    onTableModeChange: (Boolean) -> Unit = {},
    tableState: SongsTableState = remember { SongsTableState() },
    onPlayTracks: ((List<Track>) -> Unit)? = null,
    onQueueTracks: ((List<Track>) -> Unit)? = null,
    onAddTracksToPlaylist: ((List<Track>, String) -> Unit)? = null
) {
    val colors = AppTheme.colors
    val searchTextState = remember { mutableStateOf("") }
    // A non-null searchQuery from the caller takes priority, so the local text state only drives
    // filtering when the caller passes none.
    val effectiveQuery = searchQuery ?: searchTextState.value
    val sceneState = rememberSongsSceneState()
    // Recomputed only when one of the keys changes. Adding an input that affects the result
    // without adding it as a key would leave a stale list.
    val filtered =
        remember(tracks, activeCategory, effectiveQuery, isSearching, searchResults) {
            val source = if (isSearching) searchResults else tracks
            // Search results always go through the category's select. The full track list goes
            // through it only when TrackCollectionRules.isFiltered reports the category as
            // filtering.
            if (isSearching || TrackCollectionRules.isFiltered(activeCategory)) {
                activeCategory.select(source)
            } else {
                source
            }
        }
    val collectTarget = remember { mutableIntStateOf(-1) }
    // Wrapped as a composable lambda so the table column and the lazy list render the same header.
    // The header gets the unfiltered tracks as well as the filtered ones.
    val sceneHeader = @Composable {
        songsHeader(
            activeCategory,
            onCategoryChange,
            isTableMode,
            onTableModeChange,
            tracks,
            effectiveQuery,
            onSearchTextChange,
            filtered,
            onPlayTrackAt,
            onRefresh,
            searchTextState
        )
    }
    // Table mode lays the header and the songs table out in a column instead of the lazy list.
    if (isTableMode) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(start = Spacing.screenHorizontal, top = Spacing.screenTop, end = Spacing.screenHorizontal)
        ) {
            sceneHeader()
            // The spinner replaces the table only while there is nothing to show. During a reload
            // or a new search, the existing rows stay visible.
            if (isSearching && isSearchLoading && filtered.isEmpty()) {
                LoadingIndicator()
            } else if (filtered.isEmpty() && isLoading) {
                LoadingIndicator()
            } else {
                // The error sits above the table rather than replacing it, so rows already loaded
                // stay usable.
                if (error != null) {
                    ErrorMessage(error, onRetry)
                }
                // Paging is suppressed while searching, since search results are a separate list.
                // weight(1f) gives the table the height left under the header.
                SongsTable(
                    filtered,
                    tableState,
                    onPlayTrackAt,
                    { if (!isSearching) onLoadMore() },
                    Modifier.fillMaxWidth().weight(1f),
                    onPlayTracks,
                    onQueueTracks,
                    onAddTracksToPlaylist,
                    onTrackRemove,
                    onTrackLike,
                    onGenreClick
                )
            }
        }
        // Returning here keeps the lazy list below from also being composed in table mode.
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.background),
        state = listState,
        contentPadding = PaddingValues(
            Spacing.screenHorizontal,
            Spacing.screenTop,
            Spacing.screenHorizontal,
            Spacing.screenBottom
        ),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Loading, empty, error and header handling for the list layout happen inside
        // songsSceneItems.
        songsSceneItems(
            isSearching,
            isSearchLoading,
            filtered,
            isLoading,
            error,
            sceneHeader,
            effectiveQuery,
            onRetry,
            onLoadMore,
            sceneState,
            onEnqueueTrackAt,
            activeDownloads,
            albumFilter,
            isTrackSelected,
            isFavorite,
            downloadProgress,
            onPlayTrackAt,
            onTrackDownload,
            onPlayNext,
            onAddToQueue,
            onAddToPlaylist,
            onShowInfo,
            onTrackRemove,
            onTrackLike,
            onPlayTrack,
            onGoToAlbum,
            onGoToArtist,
            onTrackRename,
            onTrackMove,
            onShare,
            onTrackMore,
            onGenreClick,
            onPlay,
            onTrackSelectToggle,
            onToggleFavorite,
            title,
            artwork,
            showTrackNumbers,
            onArtistClick,
            isPlaying
        )
    }
}
