/*
 * The search page feeds the typed query to SearchLoader and, separately, to a genre lookup keyed
 * on the trimmed text. From the loaded results it derives playlists filtered from the session's
 * list and lyric hits among the found songs. One LazyVerticalGrid shows, in order: the header, the
 * search field, the filter chips, at most one status row, then the sections LibrarySearch.sections
 * returns for the current filter. The song and lyric rows share one SelectionState, which the
 * field clears on each edit and the bottom selection bar reads. Star state per track comes first
 * from the actions' starred map, then from the pending favourites.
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppState
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.FavoriteStates
import app.renlevo.desktop.LibrarySearch
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.onPress
import app.renlevo.desktop.LibraryDetail

/**
 * The Search screen: a query searched as it is typed (a new query cancels the running search),
 * over the server's library within the selected music folders, or over the downloads while
 * offline. The answers come in sections (artists, albums, genres, playlists, songs, then the
 * downloaded songs whose lyrics hold the query, "Found in lyrics"); the filter chips narrow them
 * to one kind. Artists, albums, genres and playlists open as detail pages.
 */
@Composable
fun SearchScene(model: AppState) {
    val colors = AppTheme.colors
    val actions = model.libraryActions
    // This is a map from track id to a starred value set in this session. A track with an entry
    // here shows that value; others fall back to FavoriteStates.
    val changes by actions.starred.collectAsState()
    val openAlbum = { id: String -> model.openDetail(LibraryDetail.Album(id)) }
    val openArtist = { id: String -> model.openDetail(LibraryDetail.Artist(id)) }
    // query, results and searching are handed to SearchLoader as state holders rather than values,
    // so it can write results and the searching flag back.
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<SearchResults?>(null) }
    val searching = remember { mutableStateOf(false) }
    // A null filter means the All chip: every section is shown.
    var filter by remember { mutableStateOf<SearchCategory?>(null) }
    var genres by remember { mutableStateOf<List<Genre>>(emptyList()) }
    val allPlaylists by model.serverSession.playlists.collectAsState()
    val pending by model.syncQueue.pendingFavorites.collectAsState()
    val playerState by model.playback.playbackState.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val selection = rememberSelectionState<String>()
    // Read on each composition. It picks the field's placeholder and the empty states, and it
    // hides playlists.
    val downloadsOnly = model.librarySearch.downloadsOnly()

    SearchLoader(model.librarySearch::search, query, results, searching)
    // Keyed on the trimmed text, so adding or removing only surrounding spaces does not restart
    // the genre lookup. A changed key cancels the running lookup and starts another.
    LaunchedEffect(query.value.trim()) { genres = model.librarySearch.genres(query.value) }

    val q = query.value.trim()
    // While no results have arrived, a default SearchResults stands in, so the sections below read
    // its lists without null checks.
    val found = results.value ?: SearchResults()
    val songs = found.tracks
    // Playlists are matched locally against the session's playlists and recomputed only when the
    // query or that list changes. While offline the list is always empty.
    val playlists = remember(q, allPlaylists) { if (downloadsOnly) emptyList() else LibrarySearch.playlists(q, allPlaylists) }
    val lyricHits = remember(q, songs) { model.librarySearch.lyricHits(q, songs) }
    val sections = LibrarySearch.sections(filter)
    // This tells whether any section in view has something to show. Songs count as shown when only
    // lyric hits exist; for example, a query found only in lyrics avoids the "no results" state.
    val shown = sections.any { section ->
        when (section) {
            SearchCategory.ARTISTS -> found.artists.isNotEmpty()
            SearchCategory.ALBUMS -> found.albums.isNotEmpty()
            SearchCategory.GENRES -> genres.isNotEmpty()
            SearchCategory.PLAYLISTS -> playlists.isNotEmpty()
            SearchCategory.SONGS -> songs.isNotEmpty() || lyricHits.isNotEmpty()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The grid takes the height left after the selection bar below it.
        Box(Modifier.weight(1f)) {
            val gridState = rememberLazyGridState()
            // Adaptive columns fit as many cells of at least 170 dp as the width allows, then
            // stretch them to share the rest.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(170.dp),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                fullSpan { SceneHeader("Search") }
                fullSpan {
                    FilterField(
                        query.value,
                        { text ->
                            if (text.trim() != query.value.trim()) searching.value = text.isNotBlank()
                            query.value = text
                            // Any edit clears the selection, because the selected rows may not be
                            // in the next results.
                            selection.select(emptySet())
                        },
                        if (downloadsOnly) "Search your downloads" else "Artists, albums, songs, playlists",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                fullSpan {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                        TabChip("All", filter == null) { filter = null }
                        // After All comes one chip per category, in enum order; each sets the
                        // filter to its category.
                        SearchCategory.entries.forEach { category -> TabChip(category.title, filter == category) { filter = category } }
                    }
                }
                if (downloadsOnly) item(span = { GridItemSpan(maxLineSpan) }, content = SearchSceneComposables.searchDownloadsRow)
                // Only the first matching case shows a row. An empty query shows the prompt. The
                // spinner appears only while searching with no results yet, so earlier results
                // stay on screen during a new search. "Nothing found" waits until searching has
                // stopped.
                when {
                    q.isEmpty() -> fullSpan {
                        if (downloadsOnly) SearchSceneComposables.searchDownloadsEmptyState() else SearchSceneComposables.searchLibraryEmptyState()
                    }
                    searching.value && results.value == null -> fullSpan { LoadingIndicator(fillMaxSize = false) }
                    !searching.value && !shown -> fullSpan {
                        if (downloadsOnly) SearchSceneComposables.noDownloadedMatchesState() else SearchSceneComposables.noResultsEmptyState()
                    }
                }
                // With an empty query no section is drawn, even when results from an earlier query
                // are still held.
                if (q.isNotEmpty()) sections.forEach { section ->
                    when (section) {
                        SearchCategory.ARTISTS -> if (found.artists.isNotEmpty()) {
                            fullSpan { SceneSectionHeader(section.title) }
                            // Keys carry a kind prefix, because lazy grid keys must be unique
                            // across all items, and an artist and an album could share an id.
                            items(found.artists, key = { "ar:" + it.id }) { artist -> ArtistTile(model, artist) { openArtist(artist.id) } }
                        }
                        SearchCategory.ALBUMS -> if (found.albums.isNotEmpty()) {
                            fullSpan { SceneSectionHeader(section.title) }
                            items(found.albums, key = { "al:" + it.id }) { album ->
                                contextMenuArea(items = { actions.albumMenu(album) }) {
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
                        }
                        SearchCategory.GENRES -> if (genres.isNotEmpty()) {
                            fullSpan { SceneSectionHeader(section.title) }
                            // Genres have no id here, so the name is the key.
                            items(genres, key = { "ge:" + it.name }) { genre -> GenreResult(genre) { model.openDetail(LibraryDetail.Genre(genre.name)) } }
                        }
                        SearchCategory.PLAYLISTS -> if (playlists.isNotEmpty()) {
                            fullSpan { SceneSectionHeader(section.title) }
                            items(playlists, key = { "pl:" + it.id }) { playlist ->
                                PlaylistCard(
                                    playlist, colors, playlist.name, playlist.id in settings.pinnedPlaylistIds,
                                    { id -> model.coverArtUrl(id, 300).orEmpty() }, { model.openDetail(LibraryDetail.Playlist(it.id)) }, null, null,
                                )
                            }
                        }
                        SearchCategory.SONGS -> {
                            if (songs.isNotEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }, content = SearchSceneComposables.songsHeader)
                                // Song rows span the whole line. The index lets play and the menu
                                // start from this track within the full result list.
                                itemsIndexed(songs, key = { _, t -> "so:" + t.id }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, track ->
                                    val starred = changes[track.id] ?: FavoriteStates.isTrackStarred(track, null, pending)
                                    TrackListRow(
                                        track = track,
                                        isCurrent = playerState.track?.id == track.id,
                                        selection = selection,
                                        onClick = { actions.play(songs, index) },
                                        menuItems = { t, _ -> collectionTrackMenu(model, t, songs, index, selection) },
                                        coverArt = songCover(model),
                                        index = index,
                                        tracks = songs,
                                        isPlaying = playerState.track?.id == track.id && playerState.isPlaying,
                                        isFavorite = starred,
                                        onFavoriteClick = { actions.setFavorite(track, !starred) },
                                    )
                                }
                            }
                            if (lyricHits.isNotEmpty()) {
                                item(span = { GridItemSpan(maxLineSpan) }, content = SearchSceneComposables.foundInLyricsLabel)
                                // Lyric rows play and act on the list of hit tracks, not on the
                                // song results, so indices refer to hitTracks.
                                val hitTracks = lyricHits.map(Lyric::track)
                                // The prefix differs from the song rows', so a track found both by
                                // name and in its lyrics still gets two distinct keys.
                                itemsIndexed(lyricHits, key = { _, l -> "ly:" + l.track.id }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, lyric ->
                                    Column {
                                        TrackListRow(
                                            track = lyric.track,
                                            isCurrent = playerState.track?.id == lyric.track.id,
                                            selection = selection,
                                            onClick = { actions.play(hitTracks, index) },
                                            menuItems = { t, _ -> collectionTrackMenu(model, t, hitTracks, index, selection) },
                                            coverArt = songCover(model),
                                            index = index,
                                            tracks = hitTracks,
                                        )
                                        // The matching lyric line is shown in quotes under its
                                        // row, cut to one line.
                                        Text(
                                            "“${lyric.line}”",
                                            style = Typography.caption,
                                            color = colors.textSecondary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.padding(start = 86.dp, bottom = Spacing.xs),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The scrollbar follows the grid's own state.
            ScrollableContainer(gridState, Modifier.align(Alignment.CenterEnd))
        }
        // The bar is given the song results followed by the lyric-hit tracks; a track in both
        // appears in this list twice.
        CollectionSelectionBar(model, selection, songs + lyricHits.map(Lyric::track))
    }
}

/** A genre found by the search: its name and song count on a quiet card. */
@Composable
private fun GenreResult(genre: Genre, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Shapes.card)).background(colors.surfaceVariant)
            .onPress(onClick).padding(Spacing.medium),
    ) {
        Text(genre.name, style = Typography.itemTitle, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A genre with no song count shows only its name.
        genre.songCount?.let { Text(formatSongCount(it), style = Typography.itemSubtitle, color = colors.textSecondary) }
    }
}
