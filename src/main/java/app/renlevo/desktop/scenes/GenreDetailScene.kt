/*
 * Draws a genre's detail screen as one lazy vertical grid: a header, then the genre's artist or
 * album tiles, then its songs. GenreDetailScene owns the filter text, grid state, coroutine scope
 * and song selection, and derives the filtered lists and the songs heading position.
 * GenreDetailContent then adds items in a fixed order: header, the optional artist or album
 * section, the songs heading, and either a loading, error or empty notice or the track rows. That
 * order must stay in step with songsHeadingIndex, or the header's Songs jump lands on the wrong
 * item. The tile and row helpers wrap each entry in a context menu built only from the callbacks
 * that were given.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.Spacing.itemSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Passed to adaptiveCells below to derive the grid's columns; only artist and album tiles occupy
 * single cells, and every other item spans the full line.
 */
private val GridCellMinSize = 180.dp

/**
 * Genre detail scene: a header (back, the genre name, the Artists/Albums switch, a jump to the
 * songs, a filter and Shuffle), the genre's artists or albums in a lazy grid whose cells are
 * derived from [GridCellMinSize], then its songs. The filter narrows the artists or albums.
 * [showIncomplete] says the artist list may lack some (the server stopped answering partway);
 * [artistsLoading] that it is still being collected. [trackMenu] builds a song's context menu for
 * the songs it acts on (the selection when the song is part of it) and the action that plays the
 * song.
 */
@Composable
fun GenreDetailScene(
    genre: Genre,
    tracks: List<Track>,
    isLoading: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    onShuffle: () -> Unit,
    errorMessage: String? = null,
    albums: List<Album> = emptyList(),
    onAlbumClick: ((Album) -> Unit)? = null,
    onAlbumPlay: ((Album) -> Unit)? = null,
    onAlbumShuffle: ((Album) -> Unit)? = null,
    artists: List<Artist> = emptyList(),
    showArtists: Boolean = false,
    artistsLoading: Boolean = false,
    showIncomplete: Boolean = false,
    onToggleSection: ((Boolean) -> Unit)? = null,
    onArtistClick: ((Artist) -> Unit)? = null,
    onArtistPlay: ((Artist) -> Unit)? = null,
    trackMenu: ((List<Track>, () -> Unit) -> List<MenuItem>)? = null,
    currentTrackId: String? = null,
    onOpenArtistById: ((String) -> Unit)? = null,
    iconContent: @Composable (String?, Modifier) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors

    // One filter text shared by both sections. Albums and artists are narrowed by the same query,
    // so switching the Artists/Albums tab keeps the filter. It survives recomposition but not the
    // scene leaving composition.
    val albumSearch = remember { mutableStateOf("") }

    // Scope for the header's Songs action, which must launch the suspending animateScrollToItem
    // from a click handler.
    val scope = rememberCoroutineScope()

    // Shared by the grid and the Songs jump, so the scroll acts on the grid shown here.
    val gridState = rememberLazyGridState()

    // Song selection keyed by track id (TrackRow asks isSelected(track.id)), so two rows with the
    // same id share one selected state.
    val selection = rememberSelectionState<String>()

    // ── Filtered albums/artists ──
    val filteredAlbums = remember(albums, albumSearch.value) {
        // A blank query returns the unfiltered list itself. Otherwise an album stays when
        // matchesAny accepts the query against its name or its artist.
        if (albumSearch.value.isBlank()) albums else albums.filter {
            (matchesAny(albumSearch.value, it.name, it.artist))
        }
    }
    val filteredArtists = remember(artists, albumSearch.value) {
        // Artists are matched on name alone, unlike albums, which also match on artist.
        if (albumSearch.value.isBlank()) artists else artists.filter {
            (matchesAny(albumSearch.value, it.name))
        }
    }
    // Where the songs heading stands in the grid, for the header's jump: after the header, and,
    // when the genre has albums, after the artist placeholder or warning and the visible cells.
    // With 10 albums and a search that leaves 3, it is 1 + 3 = 4; showing no artists (still being
    // collected), it is 1 + 1 = 2.
    val songsHeadingIndex = remember(filteredAlbums, filteredArtists, showArtists, showIncomplete, albums, artists) {
        // With no albums, GenreDetailContent emits no artist or album section and no songs
        // heading, so index 1 is the first item after the header: the loading, error or empty
        // notice, or the first track row.
        if (albums.isEmpty()) 1 else {
            // Mirrors the branches in GenreDetailContent: an empty artist list adds the
            // placeholder note, and a non-empty partial list adds the warning. Both test the
            // unfiltered list, so a filter that hides every artist removes cells but no note.
            val artistNotes = if (showArtists && (artists.isEmpty() || showIncomplete)) 1 else 0
            val cellCount = if (showArtists) filteredArtists.size else filteredAlbums.size
            1 + artistNotes + cellCount
        }
    }

    // Column count comes from adaptiveCells with GridCellMinSize and its default settings.
    val cells = adaptiveCells(GridCellMinSize, adaptiveCellsDefaults())

    // The 2.dp vertical spacing applies between every row, track rows included. Tiles add their
    // own bottom padding on top of it.
    LazyVerticalGrid(
        columns = cells,
        modifier = modifier.fillMaxSize().background(colors.background),
        state = gridState,
        contentPadding = PaddingValues(
            start = Spacing.screenHorizontal,
            end = Spacing.screenHorizontal,
            top = Spacing.screenTop,
            bottom = Spacing.screenBottom,
        ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Runs inside the grid's content lambda and receives the LazyGridScope as scope, so it
        // adds items rather than drawing them. onPlayAll plays the full song list from its first
        // track.
        GenreDetailContent(
            albums = albums,
            showArtists = showArtists,
            artists = artists,
            isArtistListPartial = showIncomplete,
            artistItems = filteredArtists,
            albumItems = filteredAlbums,
            genreTracks = tracks,
            isLoading = isLoading,
            error = errorMessage,
            genre = genre,
            onBack = onBack,
            onShowArtistsChange = onToggleSection,
            onShuffle = onShuffle,
            gridScope = scope,
            gridState = gridState,
            songsHeadingIndex = songsHeadingIndex,
            filterText = albumSearch,
            isArtistListLoading = artistsLoading,
            theme = colors,
            onArtistClick = onArtistClick,
            onArtistPlay = onArtistPlay,
            renderArtwork = iconContent,
            onAlbumClick = onAlbumClick,
            onAlbumPlay = onAlbumPlay,
            onAlbumShuffle = onAlbumShuffle,
            onPlayAll = { onPlayTracks(tracks, 0) },
            onRetry = onRetry,
            onPlayTracks = onPlayTracks,
            selection = selection,
            trackMenu = trackMenu,
            currentTrackId = currentTrackId,
            onOpenArtistById = onOpenArtistById,
            scope = this,
        )
    }
}

/*
 * Header of the genre screen: an optional back action, the genre name, an
 * optional segmented control, a songs action, a filter field and an optional
 * shuffle action.
 */
@Composable
private fun genreHeader(
    genre: Genre,
    onBack: (() -> Unit)?,
    selected: Boolean,
    onSelectedChange: ((Boolean) -> Unit)?,
    filterText: String,
    onFilterChange: (String) -> Unit,
    showShuffle: Boolean,
    onShuffle: () -> Unit,
    onSongs: () -> Unit,
) {
    // From GenreDetailContent onBack is never null, so the Back row always shows there.
    val c = AppTheme.colors
    Column(
        modifier = Modifier.padding(bottom = Dimens.spacingLarge),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        if (onBack != null) {
            Row(
                modifier = Modifier.onPress(onClick = onBack).padding(vertical = Dimens.spacingSmall),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.ArrowBack, "Back", tint = c.text, modifier = Modifier.size(16.dp))
                Text("Back", color = c.text, style = Typography.labelLarge)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spacingLarge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                genre.name,
                color = c.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Typography.titleMedium,
            )
            // A weighted spacer that takes the leftover width and pushes the tab switch, Songs
            // action, filter and Shuffle to the right end of the row.
            Box(Modifier.weight(1f).padding(start = Dimens.spacingTiny))
            if (onSelectedChange != null) {
                // Options false and true are labelled by sectionTitle as Albums and Artists, and
                // selected is the current showArtists value.
                TabSelector(listOf(false, true), selected, ::sectionTitle, onSelectedChange)
            }
            // The Songs action is clipped to the small rounded shape first. Because onPress comes
            // before padding, the padded area is part of the press target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Shapes.small))
                    .onPress(onClick = onSongs)
                    .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall)) {
                    Icon(
                        Icons.AutoMirrored.Filled.QueueMusic,
                        null,
                        tint = c.text,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        "Songs",
                        color = c.text,
                        style = Typography.titleSmall,
                    )
                }
            }
            // Each edit goes through onFilterChange into the scene's filter state, which
            // re-filters both lists and recomputes songsHeadingIndex.
            FilterField(value = filterText, onValueChange = onFilterChange, placeholder = "Filter…", width = 200.dp)
            if (showShuffle) {
                ActionButton(Icons.Filled.Shuffle, "Shuffle", onShuffle, true)
            }
        }
    }
}

/**
 * Small caption label on a rounded surfaceVariant background, used for the song and album counts
 * above the songs.
 */
@Composable
private fun Chip(text: String) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.chipRadius))
            .background(colors.surfaceVariant)
            .padding(horizontal = Dimens.chipPadding, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = colors.textSecondary, style = Typography.caption)
    }
}

@Composable
private fun renderEmptyArtists(loading: Boolean, failed: Boolean, colors: ThemeColors) {
    // Loading wins over failure. With an empty list, showIncomplete set and collection finished,
    // the text is the unreachable-server one. With neither flag set, the list is simply empty.
    val text = when {
        loading -> "Collecting the artists in this genre."
        failed -> "Couldn't reach your server to collect the artists in this genre."
        else -> "Nothing in this genre carries an artist credit."
    }
    Text(
        text = text,
        modifier = Modifier.padding(bottom = Dimens.sectionBottom),
        color = colors.secondaryText(),
        style = Typography.bodyStyle(),
    )
}

/**
 * Shown only when some artists arrived but the list is partial. An empty partial list gets the
 * note from renderEmptyArtists instead.
 */
@Composable
private fun renderIncompleteWarning(colors: ThemeColors) {
    Text(
        text = "This list is incomplete: the server stopped answering partway through.",
        modifier = Modifier.padding(bottom = Dimens.sectionBottom),
        color = colors.errorText,
        style = Typography.warningStyle(),
    )
}

/**
 * Takes the item scope as an argument and indexes into the filtered list. slotNumber must lie
 * within items, as the grid's count of artistItems.size ensures.
 */
@Composable
private fun artistGridItem(
    items: List<Artist>,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
    itemScope: LazyGridItemScope,
    slotNumber: Int,
) {
    with(itemScope) {
        val item = items[slotNumber]
        // Remembers a lambda rather than a list, so the menu entries are rebuilt each time
        // contextMenuArea invokes it. The keys rebuild the lambda when the artist or either
        // callback changes.
        val menuItems = remember(item, onPlayArtist, onOpenArtist) {
            {
                artistContextMenuItems(
                    item = item,
                    onPlayArtist = onPlayArtist,
                    onOpenArtist = onOpenArtist,
                )
            }
        }

        contextMenuArea(items = menuItems) {
            artistMenuArea(
                item = item,
                onPlayArtist = onPlayArtist,
                onOpenArtist = onOpenArtist,
                artistImageContent = artistImageContent,
            )
        }
    }
}

@Composable
private fun artistMenuArea(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
) {
    // The bottom padding spaces tile rows apart beyond the grid's 2.dp row spacing.
    Box(modifier = Modifier.padding(bottom = Spacing.itemGap())) {
        Box {
            artistMenuItem(
                item = item,
                onPlayArtist = onPlayArtist,
                onOpenArtist = onOpenArtist,
                artistImageContent = artistImageContent,
            )
        }
    }
}

@Composable
private fun artistMenuItem(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
    artistImageContent: @Composable (Artist, Modifier) -> Unit,
) {
    // Wraps the nullable callbacks into always-present handlers that do nothing when the callback
    // is null, so the tile always gets a click target.
    val onPlay = remember(item, onPlayArtist) {
        { onPlayArtist?.invoke(item); Unit }
    }
    val onOpen = remember(item, onOpenArtist) {
        { onOpenArtist?.invoke(item); Unit }
    }
    ArtistGridTile(
        artist = item,
        onPlay = onPlay,
        onClick = onOpen,
        coverArt = { _, modifier -> artistImageContent(item, modifier) },
    )
}

// Menu entries appear only for the actions that were provided.
private fun artistContextMenuItems(
    item: Artist,
    onPlayArtist: ((Artist) -> Unit)?,
    onOpenArtist: ((Artist) -> Unit)?,
) = buildList {
    // Entries come in the order Play, then Open Artist. With both callbacks null the menu list is
    // empty.
    onPlayArtist?.let { add(MenuItem.ToggleItem("Play") { it(item) }) }
    onOpenArtist?.let { add(MenuItem.ToggleItem("Open Artist") { it(item) }) }
}

@Composable
private fun albumMenuItem(
    item: Album,
    onPlayAlbum: ((Album) -> Unit)?,
    onShuffleAlbum: ((Album) -> Unit)?,
    onOpenAlbum: ((Album) -> Unit)?,
    artistImageContent: @Composable (Album, Modifier) -> Unit,
) {
    // Same pattern as the artist tile: each nullable album action becomes a handler that does
    // nothing when it is absent, keyed on the album and that action.
    val onPlay = remember(item, onPlayAlbum) {
        { onPlayAlbum?.invoke(item); Unit }
    }
    val onShuffle = remember(item, onShuffleAlbum) {
        { onShuffleAlbum?.invoke(item); Unit }
    }
    val onOpen = remember(item, onOpenAlbum) {
        { onOpenAlbum?.invoke(item); Unit }
    }
    libraryAlbumTile(
        album = item,
        onPlay = onPlay,
        onShuffle = onShuffle,
        onClick = onOpen,
        renderArtwork = { _, modifier -> artistImageContent(item, modifier) },
    )
}

// Menu entries appear only for the actions that were provided.
private fun albumContextMenuItems(
    item: Album,
    onPlayAlbum: ((Album) -> Unit)?,
    onShuffleAlbum: ((Album) -> Unit)?,
    onOpenAlbum: ((Album) -> Unit)?,
) = buildList {
    // Order is Play, Shuffle, Open Album, each present only with its callback, so the list holds
    // zero to three entries.
    onPlayAlbum?.let { add(MenuItem.ToggleItem("Play") { it(item) }) }
    onShuffleAlbum?.let { add(MenuItem.ToggleItem("Shuffle") { it(item) }) }
    onOpenAlbum?.let { add(MenuItem.ToggleItem("Open Album") { it(item) }) }
}

// One cell of the album grid: the album at the given index, wrapped in its context menu.
@Composable
private fun LazyGridItemScope.AlbumGridItem(
    albums: List<Album>,
    index: Int,
    onOpenAlbum: ((Album) -> Unit)?,
    onPlayAlbum: ((Album) -> Unit)?,
    onShuffleAlbum: ((Album) -> Unit)?,
    albumActions: @Composable (Album, Modifier) -> Unit,
) {
    val album = albums[index]
    // A lambda is remembered so the menu entries are built only when invoked, and it is rebuilt
    // when the album or any action changes.
    val menuItems = remember(onOpenAlbum, album, onPlayAlbum, onShuffleAlbum) {
        { albumContextMenuItems(album, onPlayAlbum, onShuffleAlbum, onOpenAlbum) }
    }
    contextMenuArea(menuItems) {
        // itemSpacing below each album tile separates tile rows, matching the padding role of
        // Spacing.itemGap() on artist tiles.
        Box(Modifier.padding(bottom = itemSpacing)) {
            albumMenuItem(album, onPlayAlbum, onShuffleAlbum, onOpenAlbum, albumActions)
        }
    }
}

@Composable
private fun LazyGridItemScope.SongsSection(
    colors: ThemeColors,
    genre: Genre,
    list: List<Track>,
    onPlay: () -> Unit,
    onShuffle: () -> Unit
) {
    // Heading block of the songs part, emitted only when the genre has albums.
    Column(modifier = Modifier.padding(top = Spacing.sectionTop, bottom = Spacing.gap), verticalArrangement = Arrangement.spacedBy(Spacing.gap), horizontalAlignment = Alignment.Start) {
        Text(text = "Songs", color = colors.primaryText, style = Typography.sectionTitle())
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gap)) {
            // A count chip appears only when CountLabels returns a label for the genre's count, so
            // either chip or both can be missing.
            CountLabels.songs(genre.songCount)?.let { songs ->
                Chip(songs)
            }
            CountLabels.albums(genre.albumCount)?.let { albums ->
                Chip(albums)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gap)) {
            // Both buttons are disabled while the song list is empty. Shuffle here calls the same
            // genre-level onShuffle as the header.
            ActionButton(icon = Icons.Filled.PlayArrow, label = "Play", primary = true, enabled = list.isNotEmpty(), onClick = onPlay)
            ActionButton(icon = Icons.Filled.Shuffle, label = "Shuffle", primary = false, enabled = list.isNotEmpty(), onClick = onShuffle)
        }
    }
}

@Composable
private fun LazyGridItemScope.ErrorState(
    genre: Genre,
    errorMessage: String?,
    onRetry: () -> Unit
) {
    // Used only when no tracks are present, loading has finished and an error message exists. The
    // title appends the genre name, and Retry calls onRetry.
    EmptyState(icon = Icons.Filled.Category, title = "Couldn't load songs for " + genre.name, message = errorMessage, actionLabel = "Retry", onAction = onRetry)
}

@Composable
private fun LazyGridItemScope.EmptySongsState(
    genre: Genre
) {
    // Shown when there are no tracks, no loading and no error. There is no action, and the no-op
    // handler is remembered so the same instance is passed on each recomposition.
    EmptyState(
        icon = Icons.Filled.MusicNote,
        title = "No songs in " + genre.name,
        message = "Your server lists this genre but returned no songs for it.",
        actionLabel = null,
        onAction = remember { {} }
    )
}

// Key combines the position with the track id.
private fun trackKey(tracks: List<Track>, index: Int): Any = "$index-${tracks[index].id}"

/**
 * Passes the whole genre list with the start index, so playback starts at the tapped song with the
 * rest following.
 */
private fun playTrackAt(onPlayTracks: (List<Track>, Int) -> Unit, tracks: List<Track>, index: Int) {
    onPlayTracks(tracks, index)
}

private fun selectTrack(onSelect: (Track) -> Unit, track: Track) {
    onSelect(track)
}

private fun requestTrackMenu(onMenu: (Track) -> Unit, track: Track) {
    onMenu(track)
}

private fun openArtist(onArtistClick: (String) -> Unit, track: Track) {
    // Tracks with a null artistId do nothing when their artist is clicked.
    track.artistId?.let { artistId -> onArtistClick(artistId) }
}

/**
 * Every span helper in this group gives the item the grid's whole line (maxLineSpan). Headers,
 * notices and track rows each fill a row, and only artist and album tiles, which pass no span,
 * share rows.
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

@Composable
private fun TrackRow(
    currentTrackId: String?,
    track: Track,
    onOpenArtistById: ((String) -> Unit)?,
    selection: SelectionState<String>,
    index: Int,
    onPlay: () -> Unit,
    coverArtContent: @Composable (String?, Modifier) -> Unit,
    trackItems: List<Track>,
) {
    // False whenever nothing is playing. The same value drives both isPlaying and isCurrent on the
    // row.
    val isActive = currentTrackId != null && track.id == currentTrackId
    // Keyed only on the callback, because the track is passed in when it is called. Tracks with a
    // null artistId never call it.
    val onOpenArtist = onOpenArtistById?.let { cb -> remember(cb) { { t: Track -> openArtist(cb, t) } } }
    val isSelected = selection.isSelected(track.id)
    // Rebuilt whenever the selection, the track or the list changes, so the selection never
    // works on a stale list.
    val onSelectionAction = remember(selection, track, trackItems) {
        { target: TrackTarget -> selection.handleTrackSelection(target, track, trackItems) }
    }
    LibraryTrackRow(
        track = track,
        index = index,
        isPlaying = isActive,
        onClick = onPlay,
        coverContent = coverArtContent,
        isFavorite = track.isStarred,
        isCurrent = isActive,
        onArtistClick = onOpenArtist,
        showAlbum = true,
        onSelect = onSelectionAction,
        isSelected = isSelected,
    )
}

@Composable
private fun LazyGridItemScope.GridItemContent(
    genreTracks: List<Track>,
    onPlayTracks: (List<Track>, Int) -> Unit,
    selection: SelectionState<String>,
    trackMenu: ((List<Track>, () -> Unit) -> List<MenuItem>)?,
    currentTrackId: String?,
    onOpenArtistById: ((String) -> Unit)?,
    renderTrackCover: @Composable (String?, Modifier) -> Unit,
    i: Int,
) {
    // i must be a valid index into genreTracks, which holds because the grid's count is
    // genreTracks.size.
    val itemTrack = genreTracks[i]
    // The play action for this row, rebuilt when the callback, list or index changes, so it always
    // starts from the row's current position.
    val queueKey = remember(onPlayTracks, genreTracks, i) { { playTrackAt(onPlayTracks, genreTracks, i) } }
    // Wrapped as a composable lambda so the same row content can be placed inside the context menu
    // area or emitted alone.
    val rowContent = @Composable {
        TrackRow(
            currentTrackId = currentTrackId,
            track = itemTrack,
            onOpenArtistById = onOpenArtistById,
            selection = selection,
            index = i,
            onPlay = queueKey,
            coverArtContent = renderTrackCover,
            trackItems = genreTracks,
        )
    }
    // The menu is added only when a menu builder is given. Otherwise the bare row is emitted.
    if (trackMenu != null) {
        // The menu acts on the whole selection when this row is part of it, else on this song.
        contextMenuArea({ trackMenu(selection.matchingTracks(itemTrack, genreTracks), queueKey) }) {
            // queueKey is handed to the menu builder as the action that plays this song.
            rowContent()
        }
    } else {
        rowContent()
    }
}

/**
 * Not composable itself; it is called inside the grid's content lambda and adds items to scope.
 * Item order here sets each item's index, and songsHeadingIndex counts on exactly this order.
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
    onBack: () -> Unit,
    onShowArtistsChange: ((Boolean) -> Unit)?,
    onShuffle: () -> Unit,
    gridScope: CoroutineScope,
    gridState: LazyGridState,
    songsHeadingIndex: Int,
    filterText: MutableState<String>,
    isArtistListLoading: Boolean,
    theme: ThemeColors,
    onArtistClick: ((Artist) -> Unit)?,
    onArtistPlay: ((Artist) -> Unit)?,
    renderArtwork: @Composable (String?, Modifier) -> Unit,
    onAlbumClick: ((Album) -> Unit)?,
    onAlbumPlay: ((Album) -> Unit)?,
    onAlbumShuffle: ((Album) -> Unit)?,
    onPlayAll: () -> Unit,
    onRetry: () -> Unit,
    onPlayTracks: (List<Track>, Int) -> Unit,
    selection: SelectionState<String>,
    trackMenu: ((List<Track>, () -> Unit) -> List<MenuItem>)?,
    currentTrackId: String?,
    onOpenArtistById: ((String) -> Unit)?,
    scope: LazyGridScope,
) {
    scope.item(
        key = "header",
        span = { spanFullLine(this) },
    ) {
        // Shuffle shows when at least one album or one track is present.
        genreHeader(
            genre = genre,
            onBack = onBack,
            selected = showArtists,
            onSelectedChange = onShowArtistsChange,
            filterText = filterText.value,
            onFilterChange = { filterText.value = it },
            showShuffle = albums.isNotEmpty() || genreTracks.isNotEmpty(),
            onShuffle = onShuffle,
            onSongs = { gridScope.launch { gridState.animateScrollToItem(songsHeadingIndex) } },
        )
    }

    // A genre with no albums skips the whole artist and album section and the songs heading, even
    // when it has artists, and its songs follow the header directly.
    if (albums.isNotEmpty()) {
        if (showArtists) {
            // The empty and partial checks use the unfiltered artist list, while the cells use the
            // filtered one. A filter that matches no artist yields no cells and no note.
            if (artists.isEmpty()) {
                scope.item(
                    key = "artists-empty",
                    span = { spanFullRow(this) },
                ) {
                    renderEmptyArtists(
                        loading = isArtistListLoading,
                        failed = isArtistListPartial,
                        colors = theme,
                    )
                }
            }
            if (artists.isNotEmpty() && isArtistListPartial) {
                scope.item(
                    key = "artists-partial",
                    span = { spanFullWidth(this) },
                ) {
                    renderIncompleteWarning(theme)
                }
            }
            // Artist cells have no key, so the grid identifies them by position. Artwork is drawn
            // from each artist's coverArtId.
            scope.items(
                count = artistItems.size,
            ) { index: Int ->
                artistGridItem(artistItems, onArtistPlay, onArtistClick, { artist, modifier -> renderArtwork(artist.coverArtId, modifier) }, this, index)
            }
        }
        // Zero albums while artists are shown, so the grid shows either the artist tiles or the
        // album tiles, never both.
        val albumCount = if (showArtists) 0 else albumItems.size
        scope.items(
            count = albumCount,
        ) { index: Int ->
            AlbumGridItem(albumItems, index, onAlbumClick, onAlbumPlay, onAlbumShuffle) { album, modifier -> renderArtwork(album.coverArtId, modifier) }
        }

        scope.item(
            key = "songs-heading",
            span = { fullLineSpan(this) },
        ) {
            SongsSection(
                colors = theme,
                genre = genre,
                list = genreTracks,
                onPlay = onPlayAll,
                onShuffle = onShuffle,
            )
        }
    }

    // The notices apply only while the song list is empty, checked in the order loading, then
    // error, then empty. Once any tracks exist they are shown even if isLoading or an error is
    // set.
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
                errorMessage = error,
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
        // Rows are keyed by trackKey and each spans a full line.
        scope.items(
            count = genreTracks.size,
            key = { trackKey(genreTracks, it) },
            span = { trackRowSpan(this) },
        ) { index: Int ->
            GridItemContent(
                genreTracks = genreTracks,
                onPlayTracks = onPlayTracks,
                selection = selection,
                trackMenu = trackMenu,
                currentTrackId = currentTrackId,
                onOpenArtistById = onOpenArtistById,
                renderTrackCover = renderArtwork,
                i = index,
            )
        }
    }
}

/**
 * Label for the tab switch: false gives Albums and true gives Artists, the two options passed to
 * TabSelector.
 */
private fun sectionTitle(showArtists: Boolean) =
    if (showArtists) "Artists" else "Albums"
