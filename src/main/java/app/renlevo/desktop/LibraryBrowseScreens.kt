/*
 * Draws the library's browse and detail screens. Each screen collects the StateFlows it needs from
 * AppState as Compose state, starts or opens its browser in a LaunchedEffect, and passes the
 * values and callbacks to a scene composable. LibraryGrid supplies the tile size chosen in
 * settings to every grid inside it, and rememberCoverArt gives the scenes one artwork-drawing
 * lambda per model and fallback icon. Detail screens drop a loaded page whose id or name differs
 * from the one asked for, and show an empty placeholder page until the right one arrives.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AlbumCountMode
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.desktop.scenes.ArtistAllSongsScene
import app.renlevo.desktop.scenes.ArtistAppearsOnSongsScene
import app.renlevo.desktop.scenes.ArtistDetailScene
import app.renlevo.desktop.scenes.EmptyState
import app.renlevo.desktop.scenes.ErrorState
import app.renlevo.desktop.scenes.GenreDetailScene
import app.renlevo.desktop.scenes.LoadingIndicator
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.RecentlyReleasedScene
import app.renlevo.desktop.scenes.SceneHeader
import app.renlevo.desktop.scenes.ScrollableContainer
import app.renlevo.desktop.scenes.SyncService
import app.renlevo.desktop.scenes.TrackActions
import app.renlevo.desktop.scenes.adaptiveCells
import app.renlevo.desktop.scenes.adaptiveCellsDefaults
import app.renlevo.desktop.scenes.contextMenuArea
import app.renlevo.desktop.scenes.libraryAlbumTile
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import app.renlevo.android.model.Album
import app.renlevo.android.model.GenreCategory
import app.renlevo.desktop.scenes.ArtistsScene
import app.renlevo.desktop.scenes.DirectoriesScene
import app.renlevo.desktop.scenes.GenresScene
import app.renlevo.desktop.scenes.GridTileSize
import app.renlevo.desktop.scenes.HomeScene
import app.renlevo.desktop.scenes.HomeSectionHelper
import app.renlevo.desktop.scenes.HomeSectionsEditor
import app.renlevo.desktop.scenes.HomeShelf
import app.renlevo.desktop.scenes.LocalCoverArtSize
import app.renlevo.desktop.scenes.LocalGridTileSize
import app.renlevo.desktop.scenes.SettingsTarget
import app.renlevo.desktop.scenes.ShelfContent
import app.renlevo.desktop.scenes.ShuffleMixChoicesPrompt
import app.renlevo.desktop.scenes.coverArtPainter
import app.renlevo.desktop.scenes.isSectionShown
import app.renlevo.desktop.scenes.libraryArtworkFallback
import app.renlevo.desktop.scenes.setSectionEnabled

// The library's browsing screens as the screen host shows them: each reads its state from the
// hub and hands the scene its callbacks.

/** Draws cover art [id] at the size the tile asks ([LocalCoverArtSize]); [fallback] without one. */
@Composable
internal fun rememberCoverArt(model: AppState, fallback: ImageVector = Icons.Filled.Album): @Composable (String?, Modifier) -> Unit =
    remember(model, fallback) {
        { id, modifier ->
            val size = LocalCoverArtSize.current
            // The size is read from LocalCoverArtSize when the lambda runs, not when it is
            // remembered. Two tiles of different sizes can share one lambda and still ask for
            // their own URL sizes.
            val url = model.coverArtUrl(id, size)
            // When AppState gives no URL for this id and size, the fallback icon fills the same
            // modifier, so the tile's layout stays the same.
            if (url == null) {
                libraryArtworkFallback(fallback, modifier)
            } else {
                // Crop fills the tile's bounds and cuts off whatever does not fit the tile's
                // aspect ratio.
                Image(coverArtPainter(url, size), null, modifier, contentScale = ContentScale.Crop)
            }
        }
    }

/** The grids below take their tile size from the "larger grid artwork" setting. */
@Composable
private fun LibraryGrid(model: AppState, content: @Composable () -> Unit) {
    // Collecting settings here recomposes the grid whenever the setting changes, so every tile
    // below switches size together.
    val settings by model.settingsStore.settings.collectAsState()
    // Only two sizes exist here: LARGE when largerGridArtwork is on, otherwise REGULAR.
    val size = if (settings.largerGridArtwork) GridTileSize.LARGE else GridTileSize.REGULAR
    CompositionLocalProvider(LocalGridTileSize provides size, content = content)
}

/**
 * The home page draws the shelves in the saved section order, with the section editor and the
 * shuffle-mix prompt drawn over it.
 */
@Composable
internal fun HomeScreen(model: AppState) {
    val settings by model.settingsStore.settings.collectAsState()
    val loads by model.home.shelves.collectAsState()
    val similar by model.home.becauseYouListened.collectAsState()
    val choices by model.home.shuffleMixChoices.collectAsState()
    val status by model.home.quickPlayStatus.collectAsState()
    // Loads again once the shelves are forgotten, as when another music folder is chosen.
    LaunchedEffect(settings.hiddenHomeSections, settings.homeSectionOrder, loads.isEmpty()) { model.home.start() }
    // This holds every section in the saved order, hidden ones included. The scene below filters
    // out hidden sections, but the editor gets this full list so hidden sections can be shown
    // again.
    val ordered = HomeFeed.orderedSections(settings)
    // Each loaded shelf becomes a ShelfContent. Its state is chosen by shelfStateFor from three
    // inputs: whether there are albums, whether it is still loading, and its error.
    val shelves = loads.mapValues { (kind, load) ->
        ShelfContent(
            HomeShelf(kind, load.albums),
            HomeSectionHelper.shelfStateFor(load.albums.isNotEmpty(), load.loading, load.error),
            load.error,
        )
    }
    // One artwork lambda, remembered per model, is shared by every shelf.
    val artwork = rememberCoverArt(model)
    LibraryGrid(model) {
        // The Box lets the shuffle-mix prompt below draw on top of the scene, not under it.
        Box(Modifier.fillMaxSize()) {
            // In onMove, from and to index the full ordered list, because the editor is given that
            // list. The moved list is saved as section names.
            HomeScene(
                sections = ordered.filter { settings.isSectionShown(it) },
                shelves = shelves,
                becauseYouListened = similar?.shelf,
                quickPlayStatus = status,
                onQuickPlay = model::quickPlay,
                onRetryShelf = model.home::reload,
                onOpenAlbum = { model.openDetail(LibraryDetail.Album(it.id)) },
                onPlayAlbum = { model.libraryActions.playAlbum(it) },
                onShuffleAlbum = { model.libraryActions.playAlbum(it, shuffled = true) },
                onArtistClick = { model.openDetail(LibraryDetail.Artist(it)) },
                onPlayTracks = { tracks, index -> model.playback.startQueue(tracks, index) },
                renderArtwork = artwork,
                editor = { onDone ->
                    HomeSectionsEditor(
                        sections = ordered,
                        isShown = { settings.isSectionShown(it) },
                        onMove = { from, to ->
                            val moved = HomeSectionHelper.moveSection(ordered, from, to)
                            model.settingsStore.update { it.copy(homeSectionOrder = moved.map { s -> s.name }) }
                        },
                        onShownChange = { section, shown -> model.settingsStore.update { it.setSectionEnabled(section, shown) } },
                        onDone = onDone,
                    )
                },
                // Year in Review shows in November and December.
                onYearInReview = if (HomeSectionHelper.isSeasonal(java.time.LocalDate.now(), null)) {
                    { model.openSettingsOverlay(SettingsTarget.YEAR_IN_REVIEW) }
                } else null,
            )
            // The prompt exists only while choices is non-null. Each callback object is remembered
            // per model, so recomposing the prompt keeps the same instances.
            choices?.let {
                ShuffleMixChoicesPrompt(
                    choices = it.choices,
                    onChoose = remember(model) { PlayShuffleMixChoiceRef(model) },
                    onNext = remember(model) { ShowNextShuffleMixChoicesRef(model) },
                    onJustPlay = remember(model) { JustPlayShuffleMixRef(model) },
                    onDismiss = remember(model) { DismissShuffleMixChoicesRef(model) },
                )
            }
        }
    }
}

/** The Artists page, or with [composers] the Composers page (the artists credited as composers). */
@Composable
internal fun ArtistsScreen(model: AppState, composers: Boolean) {
    // The artist list, the sort and the narrowed library are each collected, so a change in any of
    // them recomposes the page.
    val state by model.artistBrowser.artists.collectAsState()
    val sort by model.artistBrowser.sort.collectAsState()
    val narrowed by model.filteredLibrary.collectAsState()
    // Keyed on model, so the browser is started once per AppState and not again on recomposition.
    LaunchedEffect(model) { model.artistBrowser.start() }
    // The same play action serves a double-click on an artist tile.
    val playArtist = remember(model) { PlayArtistReference(model.scope, model, model.playback) }
    LibraryGrid(model) {
        // On the Composers page, state.composers is used as it stands. The Artists list instead
        // goes through filterLibrary with the narrowed library's artists, matched by Artist::id.
        // canCreatePlaylistFromArtist reads model.client each time it is asked, not once at
        // composition.
        ArtistsScene(
            headerTitle = if (composers) "Composers" else "Artists",
            artists = if (composers) state.composers else filterLibrary(state.artists, narrowed?.artists, false, Artist::id),
            isLoading = state.loading,
            errorMessage = state.error,
            sort = sort,
            onSortChanged = { model.artistBrowser.sort.value = it },
            onArtistClick = { model.openDetail(LibraryDetail.Artist(it.id)) },
            onArtistDoubleClick = playArtist,
            createPlaylistFromArtistEnabled = model::createPlaylistFromArtist,
            canCreatePlaylistFromArtist = { model.client != null },
            onRefresh = model.artistBrowser::reload,
            emptyCoverIcon = rememberCoverArt(model, Icons.Filled.Mic),
        )
    }
}

/**
 * The genre list. Its label category, tree view and separator come from settings, and clicking a
 * label saves the chosen category.
 */
@Composable
internal fun GenresScreen(model: AppState) {
    val state by model.genreBrowser.genres.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    LaunchedEffect(model) { model.genreBrowser.start() }
    LibraryGrid(model) {
        // The clicked category is stored by its name and read back through GenreCategory.fromKey
        // on the next recomposition.
        GenresScene(
            genres = state.genres,
            isLoading = state.loading,
            error = state.error,
            onOpenGenre = { model.openDetail(LibraryDetail.Genre(it.name)) },
            onRetry = model.genreBrowser::reload,
            category = GenreCategory.fromKey(settings.genresSort),
            onLabelClick = { category -> model.settingsStore.update { it.copy(genresSort = category.name) } },
            treeViewEnabled = settings.genreTree,
            genreSeparator = settings.genreSeparator,
            labelMode = settings.genreTreeMode,
        )
    }
}

/**
 * The folder browser. Unlike the grid screens, it is not wrapped in LibraryGrid, so no tile size
 * is provided here.
 */
@Composable
internal fun FoldersScreen(model: AppState) {
    val view by model.directories.view.collectAsState()
    LaunchedEffect(model) { model.directories.start() }
    // The scene shows view.rows, and a track tap starts the queue from view.tracks at the index
    // the scene reports.
    DirectoriesScene(
        breadcrumb = view.crumbs,
        folders = view.folders,
        tracks = view.rows,
        loadingLevel = view.kind,
        loading = view.loading,
        error = view.error,
        onNavigateDirectory = model.directories::open,
        onBreadcrumbBack = { model.directories.back() },
        onBreadcrumbTap = model.directories::openCrumb,
        onRetry = model.directories::reload,
        onPlayTrack = { index -> model.playback.startQueue(view.tracks, index) },
        coverArt = rememberCoverArt(model),
    )
}

/** An artist's page ([LibraryDetail.Artist]), with its "All Songs" and "Appears On" lists. */
@Composable
internal fun ArtistDetailScreen(model: AppState, id: String) {
    // The artist browser holds one page and one sub-page at a time, shared by every artist opened.
    val browser = model.artistBrowser
    // Keyed on id, so opening another artist opens it in the browser while the same composable
    // stays on screen.
    LaunchedEffect(id) { browser.open(id) }
    val loaded by browser.page.collectAsState()
    val sub by browser.subPage.collectAsState()
    val sort by browser.albumSort.collectAsState()
    val player by model.playback.playbackState.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val actions = model.libraryActions
    // A page left over from the previous artist is ignored. An empty Page(id) stands in until this
    // artist's page arrives.
    val page = loaded?.takeIf { it.artistId == id } ?: ArtistBrowser.Page(id)
    val artwork = rememberCoverArt(model)
    val playArtist = remember(model) { PlayArtistReference(model.scope, model, model.playback) }
    val open: (Artist) -> Unit = { model.openDetail(LibraryDetail.Artist(it.id)) }
    // This is empty until the artist has loaded, so the All Songs title briefly reads "All Songs
    // by " with no name.
    val name = page.artist?.name.orEmpty()
    // Remembered per libraryActions, so the multi-selection actions keep one instance. Rating maps
    // the selected tracks to their ids.
    val selectionActions = remember(actions) {
        TrackActions(actions::play, actions::addToQueue, actions::playNext, actions::addToPlaylist, actions::download, null) { tracks, rating ->
            actions.rate(tracks.map { it.id }, rating)
        }
    }
    // The artwork and the playArtist action are shared by the three sub-pages below.
    LibraryGrid(model) {
        // The browser's sub-page decides which scene shows. showAllSongs, showAppearsOn and
        // backToDetail switch it, and this screen only reads it.
        when (sub) {
            // Similar artists are replaced with an empty list when the showSimilarArtists setting
            // is off, and the albums are sorted by the collected album sort.
            ArtistBrowser.SubPage.DETAIL -> ArtistDetailScene(
                artist = page.artist,
                albums = sort.sorted(page.albums),
                topSongs = page.topSongs,
                similar = if (settings.showSimilarArtists) page.similar else emptyList(),
                biography = page.biography,
                loading = page.loading,
                error = page.error,
                currentTrackId = player.track?.id,
                onBack = { model.closeDetail() },
                onRetry = browser::retryPage,
                onPlay = { page.artist?.let(playArtist) },
                onShuffle = { page.artist?.let { launchArtist(model.scope, model, model.playback, it, shuffled = true) } },
                onAllSongs = browser::showAllSongs,
                onAppearsOn = browser::showAppearsOn,
                onDownload = { model.downloadArtist(id) },
                onPlayTopSongs = actions::play,
                onOpenAlbum = { model.openDetail(LibraryDetail.Album(it.id)) },
                onPlayAlbum = { actions.playAlbum(it) },
                onShuffleAlbum = { actions.playAlbum(it, shuffled = true) },
                albumMenu = actions::albumMenu,
                trackMenu = { track, tracks, index -> actions.trackMenu(track, tracks, index) },
                onOpenArtist = open,
                onPlayArtist = playArtist,
                portrait = { modifier ->
                    val url = model.coverArtUrl(page.artist?.coverArtId, 400) ?: page.imageUrl
                    if (url == null) {
                        // Reached only when coverArtUrl gives no URL and the page has no imageUrl
                        // either.
                        libraryArtworkFallback(Icons.Filled.Mic, modifier)
                    } else {
                        // The portrait asks for size 400 from coverArtUrl and passes the same size
                        // to coverArtPainter.
                        Image(coverArtPainter(url, 400), null, modifier, contentScale = ContentScale.Crop)
                    }
                },
                artwork = artwork,
            )
            // The song list is collected only while this sub-page is shown.
            ArtistBrowser.SubPage.ALL_SONGS -> {
                val songs by browser.allSongs.collectAsState()
                // An empty AllSongs stands in until the first load reports.
                val all = songs ?: ArtistBrowser.AllSongs()
                // The order is recomputed only when the tracks, the albums or the sort change.
                // Play All, Shuffle All and the track menu all use this same ordered list. The
                // menu's position is indexOf, so a track listed twice gets the index of its first
                // copy.
                val ordered = remember(all.tracks, page.albums, sort) { ArtistBrowser.orderedSongs(all.tracks, page.albums, sort) }
                ArtistAllSongsScene(
                    title = "All Songs by $name",
                    tracks = ordered,
                    failedAlbums = all.failedAlbums,
                    totalAlbums = page.albums.size,
                    isPartial = all.loading,
                    subtitle = all.error,
                    albumSort = sort,
                    onSortSelected = remember(model) { ArtistAlbumSortRef(model) }::applyArtistAlbumSort,
                    onTrackClick = actions::play,
                    onPlayAll = { actions.play(ordered) },
                    onShuffleAll = { actions.shuffle(ordered) },
                    onRetry = browser::loadAllSongs,
                    onViewAlbum = { browser.backToDetail() },
                    playerStatus = player.track?.id,
                    onTrackMenu = { track, _ -> actions.trackMenu(track, ordered, ordered.indexOf(track)) },
                    trackPicture = artwork,
                    trackActions = selectionActions,
                )
            }
            // As with All Songs, the Appears On list is collected only while this sub-page is
            // shown.
            ArtistBrowser.SubPage.APPEARS_ON -> {
                val appears by browser.appearsOn.collectAsState()
                // An empty AppearsOn stands in until the first load reports. The error text is
                // shown as the empty state's action label, and that action calls loadAppearsOn
                // again.
                val list = appears ?: ArtistBrowser.AppearsOn()
                ArtistAppearsOnSongsScene(
                    artistName = name,
                    tracks = list.tracks,
                    isLoading = list.loading,
                    emptyActionLabel = list.error,
                    truncated = list.truncated,
                    onPlayFrom = actions::play,
                    onPlay = { actions.play(list.tracks) },
                    onShuffle = { actions.shuffle(list.tracks) },
                    onNamedAction = browser::loadAppearsOn,
                    onTopAction = { browser.backToDetail() },
                    selectedTrackId = player.track?.id,
                    trackMenu = { track, _ -> actions.trackMenu(track, list.tracks, list.tracks.indexOf(track)) },
                    coverContent = artwork,
                )
            }
        }
    }
}

/** A genre's page ([LibraryDetail.Genre]): its artists or albums, then its songs. */
@Composable
internal fun GenreDetailScreen(model: AppState, name: String) {
    // Like artists, the genre browser holds one detail at a time for whichever genre was opened
    // last.
    val browser = model.genreBrowser
    // Keyed on name, so opening another genre from this page loads it too.
    LaunchedEffect(name) { browser.open(name) }
    val loaded by browser.detail.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    val player by model.playback.playbackState.collectAsState()
    val actions = model.libraryActions
    // A detail belonging to another genre is replaced with an empty Detail for this name until the
    // right one loads.
    val detail = loaded?.takeIf { it.genre.name == name } ?: GenreBrowser.Detail(Genre(name))
    // The artists-or-albums choice starts from settings.genreLandingArtists and resets only when
    // the genre changes. Toggling it on the page does not write to settings, and later changes to
    // the setting do not reach a page that is already open.
    var showArtists by remember(name) { mutableStateOf(settings.genreLandingArtists) }
    // In the scene's callbacks, artists with an empty id can neither be opened nor played. With
    // several tracks selected, the menu is the selection menu. With one track, it is that track's
    // menu placed at its index in the genre's songs.
    val playArtist = remember(model) { PlayArtistReference(model.scope, model, model.playback) }
    LibraryGrid(model) {
        GenreDetailScene(
            genre = detail.genre,
            tracks = detail.tracks,
            isLoading = detail.tracksLoading,
            onBack = { model.closeDetail() },
            onRetry = browser::retryTracks,
            onPlayTracks = actions::play,
            onShuffle = { actions.shuffle(detail.tracks) },
            errorMessage = detail.tracksError,
            albums = detail.albums,
            onAlbumClick = { model.openDetail(LibraryDetail.Album(it.id)) },
            onAlbumPlay = { actions.playAlbum(it) },
            onAlbumShuffle = { actions.playAlbum(it, shuffled = true) },
            artists = detail.artists,
            showArtists = showArtists,
            artistsLoading = detail.albumsLoading,
            showIncomplete = detail.albumsPartial,
            onToggleSection = { showArtists = it },
            onArtistClick = { artist -> artist.id.takeIf { it.isNotEmpty() }?.let { model.openDetail(LibraryDetail.Artist(it)) } },
            onArtistPlay = { if (it.id.isNotEmpty()) playArtist(it) },
            trackMenu = { tracks, _ ->
                val track = tracks.first()
                if (tracks.size > 1) actions.selectionMenu(tracks) else actions.trackMenu(track, detail.tracks, detail.tracks.indexOf(track))
            },
            currentTrackId = player.track?.id,
            onOpenArtistById = { model.openDetail(LibraryDetail.Artist(it)) },
            iconContent = rememberCoverArt(model),
        )
    }
}

/** Recently Released: the newest releases (Albums) and the singles among them (Singles). */
@Composable
internal fun RecentlyReleasedScreen(model: AppState) {
    // Recently Released gets the releases and the singles from two separate flows, each with its
    // own loading and error.
    val releases = model.recentReleases
    // This tab is remembered without a key, so it lasts only while this screen stays composed, and
    // it opens on the Albums tab.
    var tab by remember { mutableStateOf(SyncService.ALBUMS) }
    val settings by model.settingsStore.settings.collectAsState()
    val albums by releases.releases.collectAsState()
    val singles by releases.singles.collectAsState()
    val player by model.playback.playbackState.collectAsState()
    val actions = model.libraryActions
    // The first load is not forced, while Retry passes force = true.
    LaunchedEffect(model) { releases.loadReleases() }
    // One setting filters both tabs. Albums with a null playCount count as unplayed, and the
    // singles result is computed from the same flag.
    val unplayedOnly = settings.recentlyReleasedUnplayedOnly
    // Play and Shuffle use the filtered result's tracks. The track menu also uses that list, so a
    // song's index matches what the tab shows.
    val result = singles.result(unplayedOnly)
    val artwork = rememberCoverArt(model)
    LibraryGrid(model) {
        RecentlyReleasedScene(
            tab = tab,
            onTabSelected = { tab = it },
            tabBody = { header ->
                RecentAlbums(
                    header = header,
                    state = albums,
                    albums = if (unplayedOnly) albums.albums.filter { (it.playCount ?: 0) == 0 } else albums.albums,
                    onRetry = { releases.loadReleases(force = true) },
                    onOpen = { model.openDetail(LibraryDetail.Album(it.id)) },
                    onPlay = { actions.playAlbum(it) },
                    onShuffle = { actions.playAlbum(it, shuffled = true) },
                    menu = actions::albumMenu,
                    artwork = artwork,
                )
            },
            unplayedOnly = unplayedOnly,
            onUnplayedToggle = { model.settingsStore.update { it.copy(recentlyReleasedUnplayedOnly = !it.recentlyReleasedUnplayedOnly) } },
            countMode = AlbumCountMode.fromDeviceLocal(settings.playback.downloadedOnlyBrowsing),
            singles = result,
            loadingOnly = singles.loading,
            errorMessage = singles.error,
            onLoaded = { retry -> releases.loadSingles(force = retry) },
            onPlayAll = actions::play,
            onPlay = { result?.let { actions.play(it.tracks()) } },
            onShuffle = { result?.let { actions.shuffle(it.tracks()) } },
            scanStatus = player.track?.id,
            downloadedOnly = settings.playback.downloadedOnlyBrowsing,
            menuBuilder = { track, _ ->
                val tracks = result?.tracks().orEmpty()
                actions.trackMenu(track, tracks, tracks.indexOf(track))
            },
            iconContent = artwork,
        )
    }
}

/** The Albums tab of Recently Released: the header, then the newest releases in a grid. */
@Composable
private fun RecentAlbums(
    header: @Composable () -> Unit,
    state: RecentReleases.Releases,
    albums: List<Album>,
    onRetry: () -> Unit,
    onOpen: (Album) -> Unit,
    onPlay: (Album) -> Unit,
    onShuffle: (Album) -> Unit,
    menu: (Album) -> List<MenuItem>,
    artwork: @Composable (String?, Modifier) -> Unit,
) {
    // The grid's scroll state is shared with ScrollableContainer below, so both follow the same
    // scroll position.
    val gridState = rememberLazyGridState()
    Box(Modifier.fillMaxSize()) {
        // Horizontal spacing uses Spacing.medium and vertical spacing uses Spacing.large. The
        // bottom padding uses bottomSpacing, not the section spacing used on the other three
        // sides.
        LazyVerticalGrid(
            columns = adaptiveCells(180.dp, adaptiveCellsDefaults()),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.sectionSpacing(), Spacing.sectionSpacing(), Spacing.sectionSpacing(), Spacing.bottomSpacing()),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
        ) {
            // The header spans the full row, so it sits above the tiles whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) { SceneHeader("Recently Released") { header() } }
            when {
                // Loading is checked before the error, so a retry still running over an old error
                // shows the spinner. Once some albums are shown, a reload keeps them on screen.
                albums.isEmpty() && state.loading -> item(span = { GridItemSpan(maxLineSpan) }) { LoadingIndicator(fillMaxSize = false) }
                // Retry calls onRetry, which the caller wires to a forced reload.
                albums.isEmpty() && state.error != null -> item(span = { GridItemSpan(maxLineSpan) }) { ErrorState(state.error, onRetry) }
                // This is also what shows when the unplayed-only filter removes every album, even
                // though releases did load.
                albums.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyState("No recent releases", "Albums with a release year show up here, newest first.")
                }
                else -> items(albums, key = { it.id }) { album ->
                    contextMenuArea({ menu(album) }) {
                        // Album ids must be unique in the list, because the grid uses them as item
                        // keys and LazyVerticalGrid requires distinct keys.
                        libraryAlbumTile(album, { onOpen(album) }, artwork, { onPlay(album) }, { onShuffle(album) })
                    }
                }
            }
        }
        // Drawn after the grid in the Box, so it lies over the grid and uses the same gridState.
        ScrollableContainer(gridState)
    }
}
