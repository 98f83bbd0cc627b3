package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SelectionAction
import app.renlevo.android.model.StarredTracks
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The span covers maxLineSpan, so the item fills a whole row whatever the current column count is.
 */
private fun spanFullLine(scope: LazyGridItemSpanScope): GridItemSpan {
    return GridItemSpan(scope.maxLineSpan)
}

private fun fullLineSpan(scope: LazyGridItemSpanScope): GridItemSpan {
    return GridItemSpan(scope.maxLineSpan)
}

private fun loadingSpan(scope: LazyGridItemSpanScope): GridItemSpan {
    return GridItemSpan(scope.maxLineSpan)
}

private fun errorSpan(scope: LazyGridItemSpanScope): GridItemSpan {
    return GridItemSpan(scope.maxLineSpan)
}

private fun emptySpan(scope: LazyGridItemSpanScope): GridItemSpan {
    return GridItemSpan(scope.maxLineSpan)
}

private fun spanFullRow(scope: LazyGridItemSpanScope): GridItemSpan =
    GridItemSpan(scope.maxLineSpan)

private fun spanFullWidth(scope: LazyGridItemSpanScope): GridItemSpan = spanFullLine(scope)

private fun trackRowSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

/**
 * The track id is the grid key. Ids must be unique within genreTracks, because the lazy grid
 * rejects duplicate keys.
 */
private fun trackKey(tracks: List<Track>, index: Int): Any = tracks[index].id

@Composable
private fun TrackRow(
    currentTrackId: String?,
    track: Track,
    coordinator: StarredTracks,
    onTrackContextMenuAction: ((Track) -> Unit)?,
    starredTrackIds: Set<String>,
    onTogglePlaylistMenu: ((Track) -> Unit)?,
    trackPlaylistMenuCounts: Map<String, Int>,
    onOpenArtistById: ((Track) -> Unit)?,
    selection: TrackSelection,
    playbackTrackItems: List<Track>,
    index: Int,
    onPlay: () -> Unit,
    coverArtContent: @Composable (Track, Int) -> Unit,
    trackItems: List<Track>,
    genreNavigationEnabled: Boolean,
) {
    // A null currentTrackId never marks any row as active.
    val isActive = currentTrackId != null && track.id == currentTrackId
    val isStarred = coordinator.isStarred(track.id, track.isStarred)
    // With genre navigation off, the row gets no activate callback even when one is supplied.
    val onActivateTrack = if (genreNavigationEnabled) onTrackContextMenuAction else null
    // Keyed on the callback and the track, so the row keeps the same lambda across recompositions
    // until either one changes.
    val onActivate = onActivateTrack?.let { cb -> remember(cb, track) { { cb(track) } } }
    val showAddToMenu = starredTrackIds.contains(track.id)
    val onTogglePlaylist = onTogglePlaylistMenu?.let { cb -> remember(cb, track) { { cb(track) } } }
    // Tracks with no entry in the map show a count of 0.
    val playlistCount = trackPlaylistMenuCounts[track.id] ?: 0
    // Keyed only on the callback, because the track is passed in when it is called.
    val onOpenArtist = onOpenArtistById?.let { cb -> remember(cb) { { t: Track -> cb(t) } } }
    val isSelected = selection.isSelected(track.id)
    // Rebuilt whenever the selection, the track or the list changes, so updateSelection never
    // works on a stale list.
    val onSelectionAction = remember(selection, track, trackItems) {
        { action: SelectionAction -> updateSelection(selection, track, trackItems, action) }
    }
    LibraryTrackRow(
        track = track,
        index = index,
        isActive = isActive,
        onPlay = onPlay,
        coverArtContent = coverArtContent,
        isStarred = isStarred,
        onActivate = onActivate,
        isSelected = isSelected,
        playlistCount = playlistCount,
        showAddToMenu = showAddToMenu,
        onTogglePlaylistMenu = onTogglePlaylist,
        onOpenArtistById = onOpenArtist,
        onArtistClick = onOpenArtistById,
        // Only a multi-track selection is handed over as the queue.
        queueTracks = if (playbackTrackItems.size > 1) playbackTrackItems else null,
        onSelectionAction = onSelectionAction,
    )
}

private fun trackItemsFor(
    withEndlessTrackItems: (Track, () -> Unit) -> List<Track>,
    track: Track,
    queueKey: () -> Unit,
): List<Track> {
    val provider = withEndlessTrackItems
    return provider(track, queueKey)
}

private fun withTrackItems(
    libraryTracks: List<Track>,
    withAdditionalPages: (Track, () -> Unit) -> List<Track>,
    track: Track,
    queueKey: () -> Unit,
) = tracksOrElse(libraryTracks) { trackItemsFor(withAdditionalPages, track, queueKey) }

@Composable
private fun LazyGridItemScope.GridItemContent(
    genreTracks: List<Track>,
    onPlayTracks: (List<Track>, Int) -> Unit,
    selection: TrackSelection,
    withEndlessTrackItems: ((Track, () -> Unit) -> List<Track>)?,
    currentTrackId: String?,
    coordinator: StarredTracks,
    onTrackContextMenuAction: ((Track) -> Unit)?,
    starredTrackIds: Set<String>,
    onTogglePlaylistMenu: ((Track) -> Unit)?,
    trackPlaylistMenuCounts: Map<String, Int>,
    onOpenArtistById: ((Track) -> Unit)?,
    renderTrackCover: @Composable (Track, Int) -> Unit,
    genreNavigationEnabled: Boolean,
    i: Int,
) {
    val itemTrack = genreTracks[i]
    // Plays the whole genre list starting at this row's position. Keyed on the list and the index,
    // so a reordered or replaced list gets a new callback.
    val queueKey = remember(onPlayTracks, genreTracks, i) { { onPlayTracks(genreTracks, i) } }
    // TrackRow hands this list over as the queue only when it holds more than one track.
    val itemTrackItems = tracksForSelection(selection, itemTrack, genreTracks)
    val rowContent = @Composable {
        TrackRow(
            currentTrackId = currentTrackId,
            track = itemTrack,
            coordinator = coordinator,
            onTrackContextMenuAction = onTrackContextMenuAction,
            starredTrackIds = starredTrackIds,
            onTogglePlaylistMenu = onTogglePlaylistMenu,
            trackPlaylistMenuCounts = trackPlaylistMenuCounts,
            onOpenArtistById = onOpenArtistById,
            selection = selection,
            playbackTrackItems = itemTrackItems,
            index = i,
            onPlay = queueKey,
            coverArtContent = renderTrackCover,
            trackItems = genreTracks,
            genreNavigationEnabled = genreNavigationEnabled,
        )
    }
    // The action area is added only when an endless-items provider is given. Otherwise the bare
    // row is emitted.
    if (withEndlessTrackItems != null) {
        // The provider is rebuilt whenever any of the values it captures changes.
        val trackItemsProvider = remember(itemTrackItems, withEndlessTrackItems, itemTrack, queueKey) {
            { withTrackItems(itemTrackItems, withEndlessTrackItems, itemTrack, queueKey) }
        }
        TracksActionArea(trackItemsProvider) {
            rowContent()
        }
    } else {
        rowContent()
    }
}

/**
 * Items are emitted in a fixed order: header, then the artist or album section, then the songs
 * heading, then the track state or rows. onJumpToSongs scrolls to songsHeadingIndex, so that index
 * must match where "songs-heading" ends up. Adding or removing items before it shifts that
 * position.
 */
private fun GenreDetailContent(
    albums: List<Album>,
    showArtists: Boolean,
    artists: List<Artist>,
    isArtistListPartial: Boolean,
    artistItems: List<Artist>,
    albumItems: List<Album>,
    genreTracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    genre: Genre,
    onToggleStar: () -> Unit,
    onShowArtistsChange: (Boolean) -> Unit,
    onShuffle: () -> Unit,
    gridScope: CoroutineScope,
    gridState: LazyGridState,
    songsHeadingIndex: Int,
    filterText: MutableState<String>,
    isArtistListLoading: Boolean,
    theme: AppTheme,
    onArtistClick: (Artist) -> Unit,
    onArtistPlay: (Artist) -> Unit,
    renderTrack: @Composable (Track, Int) -> Unit,
    onAlbumClick: (Album) -> Unit,
    onAlbumPlay: (Album) -> Unit,
    onAlbumShuffle: (Album) -> Unit,
    onPlayAll: () -> Unit,
    onRetry: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    selection: TrackSelection,
    withEndlessTrackItems: ((Track, () -> Unit) -> List<Track>)?,
    currentTrackId: String?,
    coordinator: StarredTracks,
    onTrackContextMenuAction: ((Track) -> Unit)?,
    starredTrackIds: Set<String>,
    onTogglePlaylistMenu: ((Track) -> Unit)?,
    trackPlaylistMenuCounts: Map<String, Int>,
    onOpenArtistById: ((Track) -> Unit)?,
    genreNavigationEnabled: Boolean,
    scope: LazyGridScope,
) {
    // The header is always the first item, whether albums or tracks exist.
    scope.item(
        key = "header",
        span = { spanFullLine(this) },
    ) {
        // hasContent is true when at least one album or one track is present.
        GenreDetailHeader(
            genre = genre,
            onToggleStar = onToggleStar,
            showArtists = showArtists,
            onShowArtistsChange = onShowArtistsChange,
            filterText = filterText.value,
            onFilterTextChange = { filterText.value = it },
            hasContent = albums.isNotEmpty() || genreTracks.isNotEmpty(),
            onShuffle = onShuffle,
            onJumpToSongs = { gridScope.launch { gridState.animateScrollToItem(songsHeadingIndex) } },
        )
    }

    // The artist, album and songs-heading items appear only when the genre has albums.
    if (albums.isNotEmpty()) {
        if (showArtists) {
            // An empty artist list shows a placeholder, which reflects whether artists are still
            // loading or were only partly fetched.
            if (artists.isEmpty()) {
                scope.item(
                    key = "artists-empty",
                    span = { spanFullRow(this) },
                ) {
                    EmptyArtistsState(
                        isLoading = isArtistListLoading,
                        isIncomplete = isArtistListPartial,
                        theme = theme,
                    )
                }
            }
            // The partial-data warning appears only above a non-empty artist list. The empty
            // placeholder already covers the other case.
            if (artists.isNotEmpty() && isArtistListPartial) {
                scope.item(
                    key = "artists-partial",
                    span = { spanFullWidth(this) },
                ) {
                    PartialMetadataWarning(theme)
                }
            }
            scope.items(
                count = artistItems.size,
            ) { index: Int ->
                ArtistCard(artistItems[index], onArtistClick, onArtistPlay, renderTrack)
            }
        }
        // The grid shows either artists or albums, never both. When artists are shown, the album
        // count is 0.
        val albumCount = if (showArtists) 0 else albumItems.size
        scope.items(
            count = albumCount,
        ) { index: Int ->
            AlbumCard(albums[index], onAlbumClick, onAlbumPlay, onAlbumShuffle, renderTrack)
        }

        scope.item(
            key = "songs-heading",
            span = { fullLineSpan(this) },
        ) {
            SongsSection(
                theme = theme,
                genre = genre,
                tracks = genreTracks,
                onPlayAll = onPlayAll,
                onShuffle = onShuffle,
            )
        }
    }

    // The checks run in order: loading, then error, then empty. They apply only while genreTracks
    // is empty, so tracks already loaded stay visible during a reload or after a failed one.
    if (genreTracks.isEmpty() && isLoading) {
        scope.item(
            key = "loading",
            span = { loadingSpan(this) },
        ) {
            LoadingIndicator()
        }
    } else if (genreTracks.isEmpty() && error != null) {
        scope.item(
            key = "error",
            span = { errorSpan(this) },
        ) {
            ErrorState(
                genre = genre,
                error = error,
                onRetry = onRetry,
            )
        }
    } else if (genreTracks.isEmpty()) {
        scope.item(
            key = "empty",
            span = { emptySpan(this) },
        ) {
            EmptySongsState(genre = genre)
        }
    } else {
        // Each track row spans the full line, so tracks form a single column even when the card
        // sections above use several.
        scope.items(
            count = genreTracks.size,
            key = { trackKey(genreTracks, it) },
            span = { trackRowSpan(this) },
        ) { index: Int ->
            GridItemContent(
                genreTracks = genreTracks,
                onPlayTracks = onPlayTracks,
                selection = selection,
                withEndlessTrackItems = withEndlessTrackItems,
                currentTrackId = currentTrackId,
                coordinator = coordinator,
                onTrackContextMenuAction = onTrackContextMenuAction,
                starredTrackIds = starredTrackIds,
                onTogglePlaylistMenu = onTogglePlaylistMenu,
                trackPlaylistMenuCounts = trackPlaylistMenuCounts,
                onOpenArtistById = onOpenArtistById,
                renderTrackCover = renderTrack,
                genreNavigationEnabled = genreNavigationEnabled,
                i = index,
            )
        }
    }
}

/**
 * Gives "Artists" when the artist view is on and "Albums" otherwise.
 */
private fun sectionTitle(showArtists: Boolean) =
    if (showArtists) "Artists" else "Albums"

@Composable
private fun ArtistCard(
    artist: Artist,
    onClick: (Artist) -> Unit,
    onPlay: (Artist) -> Unit,
    trackContent: @Composable (Track, Int) -> Unit,
) {
    // Artist cards have a fixed width of 224dp, while album cards only cap theirs at 280dp.
    ArtistRowCard(
        artist = artist,
        onClick = { onClick(artist) },
        onPlay = { onPlay(artist) },
        modifier = Modifier.width(224.dp),
    )
}

@Composable
private fun AlbumCard(
    album: Album,
    onClick: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    trackContent: @Composable (Track, Int) -> Unit,
) {
    AlbumRowCard(
        album = album,
        onClick = { onClick(album) },
        onPlay = { onPlay(album) },
        onShuffle = { onShuffle(album) },
        modifier = Modifier.widthIn(max = 280.dp),
    )
}

@Composable
private fun GenreDetailScene(
    genre: Genre,
    genreTracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    onRetry: (() -> Unit)?,
    retryLabel: (() -> Unit)?,
    isRetryRunning: @Composable () -> Unit,
    onQueueTracksEnd: () -> Unit,
    queueTracksOnAppend: String?,
    queueKey: List<Track>,
    onPlay: (Track) -> Unit,
    onShuffleTrack: (Track) -> Unit,
    onGenreToggleStar: (Track) -> Unit,
    genreNavigationEnabled: List<Track>,
    hideSectionViews: Boolean,
    deferNavigationUntilLibraryPlaysTrack: Boolean,
    hasMorePages: Boolean,
    onLoadMore: (Track) -> Unit,
    onAppendNextPage: (Track) -> Unit,
    onOpenArtistById: (Track) -> Unit,
    onTrackSelected: (Track) -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    coordinator: StarredTracks,
    onToggleStar: (Track) -> Unit,
    isSelectionEnabled: Boolean,
    starredTrackIds: Set<String>,
    onTogglePlaylistMenu: (Track) -> Unit,
    trackPlaylistMenuCounts: Map<String, Int>,
    onClose: (() -> Unit)?,
    renderTrack: @Composable (Track, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
}

@Composable
private fun GenreDetailHeader(
    genre: Genre,
    onToggleStar: () -> Unit,
    showArtists: Boolean,
    onShowArtistsChange: (Boolean) -> Unit,
    filterText: String,
    onFilterTextChange: (String) -> Unit,
    hasContent: Boolean,
    onShuffle: () -> Unit,
    onJumpToSongs: () -> Unit,
) {
}

@Composable
private fun ActionIconButton(
    icon: ImageVector,
    description: String,
    isPointerHovered: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
}

@Composable
private fun InfoRow(icon: ImageVector, label: String, value: String, detail: String, onClick: () -> Unit) {
}

@Composable
private fun SectionHeader(title: String) {
}

@Composable
private fun VectorIcon(icon: ImageVector, modifier: Modifier) {
}
