package app.renlevo.desktop

import androidx.compose.foundation.Image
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
            val url = model.coverArtUrl(id, size)
            if (url == null) {
                libraryArtworkFallback(fallback, modifier)
            } else {
                Image(coverArtPainter(url, size), null, modifier, contentScale = ContentScale.Crop)
            }
        }
    }

/** The grids below take their tile size from the "larger grid artwork" setting. */
@Composable
private fun LibraryGrid(model: AppState, content: @Composable () -> Unit) {
    val settings by model.settingsStore.settings.collectAsState()
    val size = if (settings.largerGridArtwork) GridTileSize.LARGE else GridTileSize.REGULAR
    CompositionLocalProvider(LocalGridTileSize provides size, content = content)
}

@Composable
internal fun HomeScreen(model: AppState) {
    val settings by model.settingsStore.settings.collectAsState()
    val loads by model.home.shelves.collectAsState()
    val similar by model.home.becauseYouListened.collectAsState()
    val choices by model.home.shuffleMixChoices.collectAsState()
    val status by model.home.quickPlayStatus.collectAsState()
    LaunchedEffect(settings.hiddenHomeSections, settings.homeSectionOrder) { model.home.start() }
    val ordered = HomeFeed.orderedSections(settings)
    val shelves = loads.mapValues { (kind, load) ->
        ShelfContent(
            HomeShelf(kind, load.albums),
            HomeSectionHelper.shelfStateFor(load.albums.isNotEmpty(), load.loading, load.error),
            load.error,
        )
    }
    val artwork = rememberCoverArt(model)
    LibraryGrid(model) {
        Box(Modifier.fillMaxSize()) {
            HomeScene(
                sections = ordered.filter { settings.isSectionShown(it) },
                shelves = shelves,
                becauseYouListened = similar?.shelf,
                quickPlayStatus = status,
                onQuickPlay = model::quickPlay,
                onRetryShelf = model.home::reload,
                onOpenAlbum = { model.openAlbum(it) },
                onPlayAlbum = { model.playAlbum(it) },
                onShuffleAlbum = { model.playAlbum(it, shuffle = true) },
                onArtistClick = { model.openArtist(it) },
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
            )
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
    val state by model.artistBrowser.artists.collectAsState()
    val sort by model.artistBrowser.sort.collectAsState()
    LaunchedEffect(model) { model.artistBrowser.start() }
    val playArtist = remember(model) { PlayArtistReference(model.scope, model, model.playback) }
    LibraryGrid(model) {
        ArtistsScene(
            headerTitle = if (composers) "Composers" else "Artists",
            artists = if (composers) state.composers else state.artists,
            isLoading = state.loading,
            errorMessage = state.error,
            sort = sort,
            onSortChanged = { model.artistBrowser.sort.value = it },
            onArtistClick = { model.openArtist(it.id) },
            onArtistDoubleClick = playArtist,
            createPlaylistFromArtistEnabled = model::createPlaylistFromArtist,
            canCreatePlaylistFromArtist = { model.client != null },
            onRefresh = model.artistBrowser::reload,
            emptyCoverIcon = rememberCoverArt(model, Icons.Filled.Album),
        )
    }
}

@Composable
internal fun GenresScreen(model: AppState) {
    val state by model.genreBrowser.genres.collectAsState()
    val settings by model.settingsStore.settings.collectAsState()
    LaunchedEffect(model) { model.genreBrowser.start() }
    LibraryGrid(model) {
        GenresScene(
            genres = state.genres,
            isLoading = state.loading,
            error = state.error,
            onOpenGenre = { model.openGenre(it.name) },
            onRetry = model.genreBrowser::reload,
            category = GenreCategory.fromKey(settings.genresSort),
            onLabelClick = { category -> model.settingsStore.update { it.copy(genresSort = category.name) } },
            treeViewEnabled = settings.genreTree,
            streamingService = settings.genreSeparator,
            labelMode = settings.genreTreeMode,
        )
    }
}

@Composable
internal fun FoldersScreen(model: AppState) {
    val view by model.directories.view.collectAsState()
    LaunchedEffect(model) { model.directories.start() }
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
