/*
 * Renders the desktop songs screen and the track row that it and other lists share. SongsScene
 * derives the shown tracks from the loaded page or the search results, the chosen collection and
 * the filter text. It then lays them out either as a column holding a table, or as a lazy list
 * filled by songsSceneItems. Each list row is a SongListItem, which wraps LibraryTrackRow in a
 * context menu and keeps the multi-selection in a ListViewState that both layouts are handed.
 * LibraryTrackRow reads several composition locals besides its parameters, so what a row shows
 * depends on what the enclosing tree provides. Small helpers supply the equalizer bars, the
 * explicit badge, the hover alpha and the trailing tint.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.EqualizerSpec
import app.renlevo.android.model.ExplicitStatus
import app.renlevo.android.model.PlayCountFormat
import app.renlevo.android.model.TrackSelection
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackCollection
import app.renlevo.android.model.TrackCollectionRules
import app.renlevo.android.model.TrackMarker
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.ActiveKeysLocal
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.ClickableLine
import app.renlevo.desktop.LocalSelectionContext
import app.renlevo.desktop.OverflowText
import app.renlevo.desktop.PressedKeysLocal
import app.renlevo.desktop.Shapes
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography
import app.renlevo.desktop.buildTitle
import app.renlevo.desktop.clickTarget
import app.renlevo.desktop.coverArtFrame
import app.renlevo.desktop.onPress
import app.renlevo.desktop.selectionTarget
import app.renlevo.desktop.trackDragSource

/**
 * Reads false wherever nothing provides it; it is private to this file.
 */
private val LocalSidebarCollapsed = staticCompositionLocalOf { false }

// When set, track rows show their play count.
val LocalCompactLayout: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// Fallback for a row's isEqualizerActive when the caller passes none.
val LocalShowHeader = compositionLocalOf { false }

// When set, rows that aren't downloaded hide their download button.
val CompactRowLocal: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

/**
 * Song library screen: the caller owns loading, paging, search and playback, while this composable
 * only derives the shown list and routes events. isTableMode picks a table layout; otherwise the
 * songs go into a lazy list with per-row context menus. A null row callback hides its control
 * where the row checks for it; for example, without onToggleFavorite no heart is drawn.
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
    onShuffle: () -> Unit,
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
    tableState: ListViewState = remember { ListViewState() },
    onPlayNextTracks: ((List<Track>) -> Unit)? = null,
    onQueueTracks: ((List<Track>) -> Unit)? = null,
    onAddTracksToPlaylist: ((List<Track>, String) -> Unit)? = null,
    // The song the player holds, marked in the list.
    currentTrackId: String? = null,
    onRate: ((Track, Int) -> Unit)? = null,
    ratingOf: (Track) -> Int = { it.userRating ?: 0 },
    // Opens a web page (MusicBrainz, Last.fm, ListenBrainz) in the browser.
    onOpenLink: ((String) -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // Filter text typed into the header's field. SongsActionRow writes it on every edit alongside
    // onSearchTextChange, and it only takes effect while the caller passes no searchQuery.
    val searchTextState = remember { mutableStateOf("") }
    // A caller-held query overrides the local text, so with searchQuery = "rock" the filter uses
    // "rock" whatever was typed locally.
    val effectiveQuery = searchQuery ?: searchTextState.value
    // Both layouts get this same ListViewState; the lazy list uses it as its selection state.
    val sceneState = tableState
    // Recomputed only when one of the five keys changes. Because effectiveQuery is a key, typing
    // in the local field recomputes it as well.
    val filtered =
        remember(tracks, activeCategory, effectiveQuery, isSearching, searchResults) {
            // While searching, the server's results replace the loaded tracks as the source.
            val source = if (isSearching) searchResults else tracks
            // The collection's select always runs on search results. On loaded tracks it runs only
            // when TrackCollectionRules.isFiltered reports the collection as filtering; otherwise
            // the source passes through unchanged.
            val selected = if (isSearching || TrackCollectionRules.isFiltered(activeCategory)) {
                activeCategory.select(source)
            } else {
                source
            }
            // Text filtering applies only to loaded tracks, each passed to matchesAny with its
            // title, artist and album, while search results are kept as returned. Example: with
            // isSearching false and an unfiltered collection, every loaded track goes through
            // matchesAny with the query.
            if (isSearching) selected else selected.filter { matchesAny(effectiveQuery, it.title, it.artist, it.album) }
        }
    val collectTarget = remember { mutableIntStateOf(-1) }
    // Built once as a lambda so both layouts show the same header with the same arguments. It
    // receives filtered as the list Play All starts from.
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
            onShuffle,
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
            // A spinner replaces the table only while search results or the first page are loading
            // and nothing is shown yet. Once any track is shown, the table stays visible while
            // loading continues.
            if (isSearching && isSearchLoading && filtered.isEmpty()) {
                LoadingIndicator()
            } else if (filtered.isEmpty() && isLoading) {
                LoadingIndicator()
            } else {
                // An error with tracks present still shows the table, with the banner above it;
                // with no tracks and no loading, the table is shown empty under the banner.
                if (error != null) {
                    ErrorBanner(error, onRetry)
                }
                // Load-more is dropped while searching, so paging never appends to search results.
                // onRate is adapted from one track to a list by calling it once per track with the
                // same value.
                SongsTable(
                    filtered,
                    tableState,
                    onPlayTrackAt,
                    { if (!isSearching) onLoadMore() },
                    Modifier.fillMaxWidth().weight(1f),
                    onPlayNext = onPlayNextTracks,
                    onAddToQueue = onQueueTracks,
                    onAddToPlaylist = onAddTracksToPlaylist,
                    onShowAlbum = onGoToAlbum,
                    onShowArtist = onGoToArtist,
                    onShowMusicBrainz = onOpenLink,
                    onRate = onRate?.let { rate -> { songs, value -> songs.forEach { rate(it, value) } } },
                )
            }
        }
        // Returning here keeps the lazy list below from being composed in table mode.
        return
    }
    // Rows sit 2dp apart, and the content padding uses the screen spacing on all four sides.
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
        // songsSceneItems receives the filtered tracks rather than the raw page, so row indexes
        // and play-from-index positions refer to the filtered list.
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
            isPlaying,
            currentTrackId,
            onRate,
            ratingOf,
            onOpenLink,
            onPlayNextTracks,
            onQueueTracks,
            onAddTracksToPlaylist,
        )
    }
}

/**
 * One track row shared by track lists. It shows a leading number or cover slot, the title with its
 * badge, artist and album lines, then rating stars, favorite and download glyphs, play count and
 * duration. It also reads PressedKeysLocal, ActiveKeysLocal, CompactRowLocal, LocalCompactLayout
 * and LocalShowHeader, and isSelected defaults to LocalSelectionContext, so identical arguments
 * can render differently under different providers. Activation goes through onActivate, which
 * drops the play callback while the row is pressed or selected.
 */
@Composable
fun LibraryTrackRow(
    track: Track,
    index: Int,
    isPlaying: Boolean,
    onClick: () -> Unit,
    coverContent: (@Composable (coverId: String, modifier: Modifier) -> Unit)? = null,
    isEqualizerActive: Boolean? = null,
    showArtist: Boolean = true,
    isFavorite: Boolean = false,
    onFavoriteClick: (() -> Unit)? = null,
    isCurrent: Boolean = false,
    onRowClick: () -> Unit = {},
    rating: Int = 0,
    isDownloaded: Boolean = false,
    onDownloadClick: (() -> Unit)? = null,
    // When non-null and the track has an artist id, the artist line is
    // clickable and reports the track.
    onArtistClick: ((Track) -> Unit)? = null,
    // When non-null and the track credits more than one artist, the
    // credit line is shown instead, each name reporting itself here.
    onCreditClick: ((String) -> Unit)? = null,
    // Replaces the rendered title WITHOUT touching [track.title] — the
    // drag source still carries the original.
    titleOverride: String? = null,
    // Caps the title's lines (ellipsized past).
    maxTitleLines: Int = 1,
    // Adds the album as a dimmer line under the artist line.
    showAlbum: Boolean = false,
    // Dims the title and shows a skip glyph beside it.
    isSkipped: Boolean = false,
    // Tracks whose ids ride along with the row's drag source.
    groupTracks: List<Track>? = null,
    // When non-null, Ctrl and Shift clicks change the list's multi-selection through this callback.
    onSelect: ((TrackTarget) -> Unit)? = null,
    // A marker shown before the track number. NONE = plain track row.
    marker: TrackMarker = TrackMarker.NONE,
    // Part of the list's multi-selection; by default read from the enclosing list's selection.
    isSelected: Boolean = LocalSelectionContext.current?.isSelected(track.id) == true,
) {
    val colors = AppTheme.colors
    // Hover of the whole row: it drives the background tint and the half alpha of the hover-only
    // glyphs.
    val rowInteractionSource = remember { MutableInteractionSource() }
    val isHovered by rowInteractionSource.collectIsHoveredAsState()
    // Pressed tracks are dimmed.
    val isPressed = PressedKeysLocal.current.contains(track.id)
    // Highlighted = pressed OR part of a multi-selection; passed to the
    // click activation.
    val highlighted = isPressed || isSelected
    // The order sets the priority: the selection's tint wins over the current track's, that one
    // over hover, and hover over playing. With none of them, the dark theme stays transparent
    // while the light theme paints the plain background.
    val rowBg = when {
        // Example: a row that is selected, current and hovered all at once takes colors.selection,
        // because the first true branch wins.
        isSelected -> colors.selection
        isCurrent -> colors.accent.copy(alpha = 0.12f)
        isHovered -> colors.textTertiary.copy(alpha = 0.06f)
        isPlaying -> colors.accent.copy(alpha = 0.1f)
        else -> if (colors.isDark) Color.Transparent else colors.background
    }
    // Pressed rows drop to 0.4 alpha. Clipping before the background rounds the tint's corners.
    val baseModifier = Modifier
        .fillMaxWidth()
        .alpha(if (isPressed) 0.4f else 1f)
        .clip(RoundedCornerShape(Shapes.small))
        .background(rowBg)
    // The drag payload carries the real track title, not titleOverride. When groupTracks is set it
    // also carries their ids, so a selected row can drag the whole selection; with null, no id
    // list is passed.
    val rowWithDrag = baseModifier.trackDragSource(
        token = "nb.track:", trackId = track.id,
        title = track.title, subtitle = track.artist,
        tracklist = groupTracks?.map { it.id },
    )
        .hoverable(rowInteractionSource)
    // Rows of a list with a selection report Ctrl and Shift clicks to [onSelect]; plain rows take
    // [onRowClick]. Both route the activation through the highlight state.
    val rowClickModifier = if (onSelect != null) {
        // With a selection handler present, [onRowClick] is never wired, so these rows respond
        // to a plain click only through the activation path.
        Modifier.selectionTarget(onSelect) { onActivate(highlighted, onClick) }
    } else {
        Modifier.clickTarget(onClick = onRowClick) {
            onActivate(highlighted, onClick)
        }
    }
    // Click handling is chained after drag and hover, so one modifier chain carries all three.
    val baseRowModifier = rowWithDrag.then(rowClickModifier)
    // Padding comes last, so the background, click, hover and drag areas all include the padding
    // around the content.
    val containerModifier = baseRowModifier.padding(
        horizontal = Spacing.horizontalPadding,
        vertical = 6.dp,
    )
    // Playing wins over skipped: a playing track that is also skipped still gets the highlight
    // colour.
    val titleColor = if (isPlaying) colors.highlight
    else if (isSkipped) colors.textSecondary
    else colors.textPrimary
    val durationColor = tint(colors, colors.isDark)

    // A null artist or album becomes an empty string, which the checks below treat as an absent
    // line.
    val artistStr = track.artist.orEmpty()
    val albumStr = track.album.orEmpty()
    val primaryTitle = titleOverride ?: track.title

    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.spacedBy(Spacing.rowSpacing()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a cover slot, the row shows an equalizer slot and the artwork instead of the number
        // column; callers pass null to get numbers.
        if (coverContent != null) {
            // Playing indicator slot ahead of the cover.
            Box(
                modifier = Modifier.width(22.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (isPlaying) {
                    // An explicit isEqualizerActive wins. Only null falls back to LocalShowHeader,
                    // so passing false keeps the bars at rest even when the local is true.
                    NowPlayingEqualizer(isEqualizerActive ?: LocalShowHeader.current, 14.dp, colors.accent)
                }
            }
            // A 40dp square clipped to the small corner radius, whose surface colour shows
            // wherever the artwork does not draw.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .coverArtFrame()
                    .clip(RoundedCornerShape(Shapes.small))
                    .background(colors.surface),
            ) {
                // Without a cover id the slot is not asked and the frame stays plain.
                track.coverArtId?.let { coverContent(it, Modifier.fillMaxSize()) }
            }
        } else {
            // Track number column, widened to hold the marker when there is one.
            Box(
                modifier = if (marker == TrackMarker.NONE) Modifier
                else Modifier.width(40.dp + TrackMarkerWidth),
            ) {
                // With a marker, the column is 40dp plus TrackMarkerWidth, 58dp in all: the marker
                // sits at the start edge and the 40dp number box at the end edge.
                if (marker != TrackMarker.NONE) {
                    TrackMarkerIcon(
                        marker,
                        TrackMarkerIconSize,
                        TrackMarkerIconTint,
                        Modifier.align(Alignment.CenterStart),
                    )
                }
                // Without a marker, the number box gets no explicit alignment and the outer Box
                // sizes to it.
                Box(
                    modifier = Modifier
                        .then(
                            if (marker == TrackMarker.NONE) Modifier
                            else Modifier.align(Alignment.CenterEnd)
                        )
                        .width(40.dp)
                        .testTag("track-number-column"),
                    contentAlignment = Alignment.Center,
                ) {
                    if (isPlaying) {
                        NowPlayingEqualizer(isEqualizerActive ?: LocalShowHeader.current, 14.dp, colors.accent)
                    } else {
                        // Shows the track's own trackNumber when present, otherwise its list
                        // position counted from one: index 4 with no trackNumber prints 5.
                        Text(
                            (track.trackNumber ?: (index + 1)).toString(),
                            color = if (isPlaying) colors.textPrimary else colors.textSecondary,
                            style = Typography.bodySmall
                                .copy(fontFamily = FontFamily.Monospace),
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Title line: the title takes what it needs (not filling), so the
            // badge and skip glyph sit right after it.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight with fill = false lets the title shrink and ellipsize when space runs
                // short but never stretch, so the badge follows right after the text.
                Text(
                    buildTitle(
                        primaryTitle,
                        titleColor,
                        Typography.titleMedium.fontSize,
                    ),
                    modifier = Modifier.weight(1f, fill = false),
                    color = titleColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxTitleLines,
                    style = Typography.titleMedium,
                )
                // Emits nothing for UNKNOWN, so such titles get no badge.
                ExplicitStatusBadge(
                    track.explicitStatus,
                    height = 13.dp,
                )
                if (isSkipped) {
                    Icon(
                        Icons.Filled.SkipNext,
                        "Skipped when the album plays",
                        modifier = Modifier.size(13.dp),
                        tint = colors.textSecondary,
                    )
                }
            }
            // The artist line: the full credit line for multi-artist
            // tracks, a clickable name, or plain text.
            if (showArtist && artistStr.isNotEmpty()) {
                // A credit list of one name falls through to the single-artist branches even when
                // onCreditClick is set.
                val credits = track.creditLine
                if (onCreditClick != null && credits.size > 1) {
                    OverflowText(
                        lines = credits,
                        style = Typography.bodySmall,
                        color = colors.textSecondary,
                        onCreditClick = onCreditClick,
                    )
                } else if (onArtistClick != null && track.artistId != null) {
                    // Clickable only when the track has an artistId; without one, the plain-text
                    // branch runs.
                    ClickableLine(
                        text = artistStr,
                        style = Typography.bodySmall,
                        color = colors.textSecondary,
                        onClick = { onArtistClick(track) },
                    )
                } else {
                    Text(
                        text = artistStr,
                        color = colors.textSecondary,
                        style = Typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The album line appears only when showAlbum is set and the album is non-empty.
            if (showAlbum && albumStr.isNotEmpty()) {
                Text(
                    text = albumStr,
                    color = colors.textTertiary,
                    style = Typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // User rating — up to five filled stars; absent when unrated.
        if (rating > 0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Caps the stars at five: a rating of 7 draws five stars, while zero or negative
                // draws none because of the check above.
                repeat(rating.coerceAtMost(5)) { _ ->
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = colors.textPrimary,
                    )
                }
            }
        }
        // Favorite toggle: an accent heart when set, otherwise faded by the
        // row's and the button's hover state.
        if (onFavoriteClick != null) {
            // A separate hover source for the heart, so it reaches full alpha only under the
            // pointer, while row hover alone gives half.
            val favoriteInteraction = remember { MutableInteractionSource() }
            val favoriteHovered by favoriteInteraction.collectIsHoveredAsState()
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(RoundedCornerShape(Shapes.small))
                    .hoverable(favoriteInteraction)
                    .onPress(onFavoriteClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "Unfavorite" else "Favorite",
                    modifier = Modifier.size(14.dp),
                    tint = if (isFavorite) {
                        // The copy binds only to textTertiary in the else branch. A set heart
                        // stays fully accent; an unset one has alpha 0 at rest, 0.5 on row hover
                        // and 1 on the heart itself.
                        colors.accent
                    } else colors.textTertiary
                        .copy(HoverBarBottom(isHovered, favoriteHovered)),
                )
            }
        }
        // Download status: a dimmed glyph when the track sits in a folder
        // that is not connected; otherwise the downloaded glyph, or a
        // download button unless [CompactRowLocal] hides it.
        val inPlaylist = ActiveKeysLocal.current.contains(track.id)
        // The compact flag only gates the download button; it never hides the downloaded glyph.
        val compactLayout = CompactRowLocal.current
        // The not-connected glyph wins over every other download state, even when isDownloaded is
        // true.
        if (inPlaylist) {
            Icon(
                Icons.Filled.DownloadForOffline,
                "Downloaded to a folder that is not connected",
                modifier = Modifier.size(14.dp).alpha(0.4f),
                tint = colors.textSecondary,
            )
        } else if (isDownloaded || (onDownloadClick != null && !compactLayout)) {
        // Reached for downloaded tracks, or for tracks with a download callback while
        // CompactRowLocal is false. Under CompactRowLocal, an undownloaded track shows no glyph at
        // all.
        val dlInteraction = remember { MutableInteractionSource() }
        val dlHovered by dlInteraction.collectIsHoveredAsState()
        // Only the undownloaded glyph responds to presses, and only when a callback exists. The
        // downloaded glyph stays fully accent, while the download button fades with hover the same
        // way the heart does.
        Icon(
        if (isDownloaded) Icons.Filled.DownloadForOffline
        else Icons.Outlined.CloudDownload,
        if (isDownloaded) "Downloaded" else "Download",
                modifier = Modifier.size(14.dp)
                    .hoverable(dlInteraction).then(
            if (!isDownloaded && onDownloadClick != null) Modifier.onPress(onDownloadClick) else Modifier
        ),
        tint = if (isDownloaded) colors.accent else colors.textTertiary
        .copy(HoverBarBottom(isHovered, dlHovered)))
        }
        // Play count, only when [LocalCompactLayout] is set.
        if (LocalCompactLayout.current) {
            // A null from PlayCountFormat.format leaves no text at all rather than an empty slot.
            PlayCountFormat.format(track.playCount)?.let { count ->
                Text(
                    text = count,
                    color = durationColor,
                    style = Typography.bodySmall,
                )
            }
        }
        // Duration in tabular digits (Monospace) keeps a column of times
        // vertically aligned, end-aligned in a fixed-width slot.
        Text(
            text = formatDuration(track.duration),
            modifier = Modifier.width(56.dp),
            color = durationColor,
            textAlign = TextAlign.End,
            style = Typography.bodySmall
                .copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * Three vertical bars. While [animating] each bar bounces between a low scale and its own
 * target with its own duration; otherwise the bars hold a fixed resting appearance.
 */
@Composable
fun NowPlayingEqualizer(
  animating: Boolean,
  barHeight: Dp = 18.dp,
  color: Color = AppTheme.colors.onPrimary,
) {
  // Bar sizes derive from barHeight: at 14dp each bar is 3.08dp wide with 1.96dp gaps, 13.16dp in
  // all, centred in the 14dp square.
  val spec = EqualizerSpec.Default
  val barWidth = barHeight * 0.22f
  val spacing = barHeight * 0.14f
  // A corner radius of half the bar width rounds the bar ends fully.
  val barShape = RoundedCornerShape(barWidth / 2)
  Row(
    modifier = Modifier.size(barHeight),
    horizontalArrangement = Arrangement.spacedBy(spacing, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.Top,
  ) {
    // The transition exists only while animating, so stopping discards it, and when animating
    // resumes the bars start again from 0.3.
    if (animating) {
      val transition = rememberInfiniteTransition(label = "equalizer")
      val easingControls = spec.easingPoints()
      // One easing curve, built from the spec's four control points, is shared by all three bars.
      val easing =
        CubicBezierEasing(
          easingControls[0].toFloat(),
          easingControls[1].toFloat(),
          easingControls[2].toFloat(),
          easingControls[3].toFloat(),
        )
      for (index in 0 until 3) {
        // Each bar runs from 0.3 up to its own target and back down, taking its own duration in
        // milliseconds for each direction.
        val scale =
          transition.animateFloat(
            initialValue = 0.3f,
            targetValue = spec.targets()[index].toFloat(),
            animationSpec =
              infiniteRepeatable(
                animation = tween(spec.durations()[index].toInt(), easing = easing),
                // Each bar has its own target and duration.
                repeatMode = RepeatMode.Reverse,
              ),
            label = "bar$index",
          )
        // The scale is passed as a lambda and read inside graphicsLayer, so each frame updates the
        // layer without recomposing the bar.
        EqualizerBar(barWidth, color, barShape, { readAnimatedScale(scale) })
      }
    } else {
      // At rest, every bar holds the same 0.3 scale the animation starts from.
      repeat(3) { EqualizerBar(barWidth, color, barShape, { minimumScale() }) }
    }
  }
}

@Composable
private fun EqualizerBar(barWidth: Dp, color: Color, shape: Shape, scaleY: () -> Float) {
  // Full row height times scaleY gives the visible height. The background is drawn after the
  // layer, so the coloured shape scales with it.
  Box(
    modifier =
      Modifier.width(barWidth)
        .fillMaxHeight()
        .graphicsLayer { applyBarScale(scaleY, this) }
        .background(color, shape)
  )
}

private fun readAnimatedScale(state: State<Float>): Float = state.value

private fun minimumScale(): Float = 0.3f

// Scales vertically, anchored at the bottom edge.
private fun applyBarScale(scale: () -> Float, scope: GraphicsLayerScope) {
    // Runs in the layer block; the origin at (0.5, 1.0) keeps the bars' bottoms level as their
    // heights change.
    scope.scaleY = scale()
    scope.transformOrigin = TransformOrigin(0.5f, 1.0f)
}

/**
 * The small "E" (explicit) or "C" (clean) tag after a title, [height] tall; nothing when the
 * server tells neither.
 */
@Composable
fun ExplicitStatusBadge(status: ExplicitStatus, height: Dp) {
    // UNKNOWN returns before any node is emitted, so nothing takes room in the title row.
    val letter = when (status) {
        ExplicitStatus.EXPLICIT -> "E"
        ExplicitStatus.CLEAN -> "C"
        ExplicitStatus.UNKNOWN -> return
    }
    val colors = AppTheme.colors
    // A square with sides of height and 2dp corners, filled with textTertiary at 25% alpha behind
    // the letter.
    Box(
        modifier = Modifier
            .size(height)
            .clip(RoundedCornerShape(2.dp))
            .background(colors.textTertiary.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        // The letter uses 90% of tinyText's font size, with a single line.
        Text(
            letter,
            color = colors.textSecondary,
            style = Typography.tinyText.copy(fontSize = Typography.tinyText.fontSize * 0.9f),
            maxLines = 1,
        )
    }
}

/** The room a marker takes before the number column. */
val TrackMarkerWidth: Dp = 18.dp

/**
 * The marker glyph is 4dp narrower than TrackMarkerWidth.
 */
val TrackMarkerIconSize: Dp = 14.dp

/** Markers draw in the theme's secondary text colour. */
val TrackMarkerIconTint: @Composable () -> Color = { AppTheme.colors.textSecondary }

/** The glyph of [marker]; [TrackMarker.NONE] draws nothing. */
@Composable
fun TrackMarkerIcon(marker: TrackMarker, size: Dp, tint: @Composable () -> Color, modifier: Modifier = Modifier) {
    when (marker) {
        TrackMarker.NONE -> Unit
    }
}

/**
 * The alpha of a row's hover-only glyph (the unset heart, the download button): full while the
 * pointer is on the glyph, half while it is on the row, hidden otherwise.
 */
fun HoverBarBottom(rowHovered: Boolean, buttonHovered: Boolean): Float = when {
    // Button hover is checked first, so the pointer on the glyph gives 1 even though the row
    // counts as hovered too.
    buttonHovered -> 1f
    rowHovered -> 0.5f
    else -> 0f
}

/** The colour of a row's trailing figures (duration, play count): quieter on the dark theme. */
fun tint(colors: ThemeColors, dark: Boolean): Color = if (dark) colors.textTertiary else colors.textSecondary

/** A plain click on a row plays it, unless the row is [highlighted] (pressed or selected). */
fun onActivate(highlighted: Boolean, onClick: () -> Unit) {
    // Pressed or selected rows ignore the plain-click play, so clicking inside a multi-selection
    // does not start playback.
    if (!highlighted) onClick()
}

/**
 * Another name of LocalCompactLayout, so providing through either name sets the same
 * local. It reads false wherever nothing provides it.
 */
val LocalEqualizerActive: ProvidableCompositionLocal<Boolean> get() = LocalCompactLayout

/**
 * Another name of LocalShowHeader, the fallback for the row equalizer; providing or reading
 * through either name uses the same local.
 */
val LocalIsSearchFocused: ProvidableCompositionLocal<Boolean> get() = LocalShowHeader

/** Returns 0.35 when [showPlayButton] is set, else 0.25 when [isPlaying] is set, else 0.15. */
internal fun barHeightFraction(isPlaying: Boolean, showPlayButton: Boolean): Float =
  when {
    // Order matters: isPlaying and showPlayButton both true give 0.35, since showPlayButton is
    // checked first.
    showPlayButton -> 0.35f
    isPlaying -> 0.25f
    else -> 0.15f
  }

/**
 * Another name of CompactRowLocal, which hides the download button of undownloaded rows.
 */
val LocalIsSelected: ProvidableCompositionLocal<Boolean> get() = CompactRowLocal

// ---------------------------------------------------------------------------
// Action row — collection selector, view toggle, filter, play/shuffle
// ---------------------------------------------------------------------------

@Suppress("LongParameterList")
@Composable
private fun RowScope.SongsActionRow(
  currentCollection: TrackCollection,
  onCollectionChange: (TrackCollection) -> Unit,
  isCompact: Boolean,
  onCompactChange: (Boolean) -> Unit,
  tracks: List<Track>,
  filterQuery: String,
  onFilterChange: (String) -> Unit,
  effectiveTracks: List<Track>,
  onPlayTracks: (List<Track>, Int) -> Unit,
  onShuffle: () -> Unit,
  localFilterQuery: MutableState<String>,
) {
  // The collection chip lists TrackCollection.options(), each labelled by displayLabel, and
  // reports a pick through onCollectionChange.
  val displayLabel = currentCollection.displayLabel()
  PopupChip(displayLabel, TrackCollection.options(), { it.displayLabel() }, onCollectionChange)

  // The view switch reports table mode on or off through onCompactChange.
  SongsViewSwitch(isCompact, onCompactChange)

  // Filter field — hidden when there are no source tracks.
  if (tracks.isNotEmpty()) {
    // Each edit writes the scene's local text first and then notifies the caller. The field shows
    // filterQuery, which is the caller's searchQuery whenever one is set.
    FilterField(
      value = filterQuery,
      onValueChange = {
        localFilterQuery.value = it
        onFilterChange(it)
      },
      placeholder = "Filter…",
      width = 200.dp,
    )
  }

  // Play All only when there are tracks to play; Shuffle All always.
  if (effectiveTracks.isNotEmpty()) {
    // Play All plays effectiveTracks, the filtered list, from its first track, not the unfiltered
    // page.
    ActionButton(
      Icons.Filled.PlayArrow,
      "Play All",
      onClick = { onPlayTracks(effectiveTracks, 0) },
      primary = true,
    )
  }
  // Shuffle All calls onShuffle with no list, so what gets shuffled is decided by the caller.
  ActionButton(Icons.Filled.Shuffle, "Shuffle All", onClick = onShuffle)
}

/**
 * The scene's header: the "Songs" title with the scene's actions beside it.
 */
@Composable
private fun songsHeader(
    collection: TrackCollection,
    onCollectionChange: (TrackCollection) -> Unit,
    isTable: Boolean,
    onTableChange: (Boolean) -> Unit,
    tracks: List<Track>,
    query: String,
    onQueryChange: (String) -> Unit,
    shown: List<Track>,
    onPlayTracks: (List<Track>, Int) -> Unit,
    onShuffle: () -> Unit,
    filter: MutableState<String>
) {
    // Arguments pass straight through in SongsActionRow's order, and the action row runs in the
    // header's row scope.
    SceneHeader("Songs") {
        SongsActionRow(collection, onCollectionChange, isTable, onTableChange, tracks, query, onQueryChange, shown, onPlayTracks, onShuffle, filter)
    }
}

/**
 * Runs action only while isBusy is false.
 */
private fun invokeIfNotBusy(isBusy: Boolean, action: () -> Unit) {
    if (!isBusy) action()
}

/**
 * Renders the given composable as the item's content.
 */
@Composable
private fun invokeItemContent(content: @Composable () -> Unit, scope: LazyItemScope) {
    content()
}

/**
 * Quotes the query in the message: with the query rock it reads No songs on the server match
 * "rock".
 */
@Composable
private fun noResultsItem(query: String, scope: LazyItemScope) = EmptyState("No results", "No songs on the server match \"$query\".")
/**
 * The full error state with a retry action, used when no rows can be shown.
 */
@Composable
private fun actionItem(label: String, onClick: () -> Unit, scope: LazyItemScope) = ErrorState(label, onClick)

/**
 * The banner form of the error, placed above rows that did load.
 */
@Composable
private fun secondaryActionItem(label: String, onClick: () -> Unit, scope: LazyItemScope) = ErrorBanner(label, onClick)

/**
 * Fills the songs list: the header first, then a searching, no-results, loading, error or empty state, or the
 * tracks (preceded by an error banner when [error] holds a message). Reaching the last row asks
 * for the next page, unless the list shows search results.
 */
private fun LazyListScope.songsSceneItems(
    isSearching: Boolean,
    isSearchLoading: Boolean,
    tracks: List<Track>,
    isLoading: Boolean,
    error: String?,
    sceneHeaderLabel: @Composable () -> Unit,
    query: String,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    selectionState: ListViewState,
    onEnqueueTrackAt: ((List<Track>, Int) -> Unit)?,
    downloadedIds: Set<String>,
    albumFilter: AlbumFilter,
    isTrackSelected: (Track) -> Boolean,
    isFavorite: (Track) -> Boolean,
    downloadProgress: Map<String, Int>,
    onPlayTrackAt: (List<Track>, Int) -> Unit,
    onDownload: ((Track) -> Unit)?,
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onAddToPlaylist: ((Track) -> Unit)?,
    onInfo: ((Track) -> Unit)?,
    onRemove: ((Track) -> Unit)?,
    onLike: ((Track) -> Unit)?,
    onPlayTrack: ((Track, Int) -> Unit)?,
    onGoToAlbum: ((Track) -> Unit)?,
    onGoToArtist: ((Track) -> Unit)?,
    onRename: ((Track) -> Unit)?,
    onMove: ((Track) -> Unit)?,
    onShare: ((Track) -> Unit)?,
    onMore: ((Track) -> Unit)?,
    onGenreClick: ((String) -> Unit)?,
    onPlay: ((Track) -> Unit)?,
    onSelectToggle: ((Track) -> Unit)?,
    onToggleFavorite: ((Track) -> Unit)?,
    title: String?,
    artwork: @Composable (String, Modifier) -> Unit,
    showTrackNumbers: Boolean,
    onArtistClick: ((String) -> Unit)?,
    isPlaying: Boolean,
    currentTrackId: String?,
    onRate: ((Track, Int) -> Unit)?,
    ratingOf: (Track) -> Int,
    onOpenLink: ((String) -> Unit)?,
    onPlayNextTracks: ((List<Track>) -> Unit)?,
    onQueueTracks: ((List<Track>) -> Unit)?,
    onAddTracksToPlaylist: ((List<Track>, String) -> Unit)?,
) {
    // The first true case wins. While searching, an empty result with an error shows No results
    // rather than the error; the full error state appears only for an empty list that is neither
    // searching nor loading.
    val scope = this
    scope.item { invokeItemContent(sceneHeaderLabel, this) }
    when {
        // A search that is still loading with nothing to show yet takes precedence over No
        // results.
        isSearching && isSearchLoading && tracks.isEmpty() -> scope.item(content = SongsSceneLambdas.lazyItemLambda)
        isSearching && tracks.isEmpty() -> scope.item { noResultsItem(query, this) }
        tracks.isEmpty() && isLoading -> scope.item(content = SongsSceneLambdas.lazyItemPlaceholderLambda)
        // With no tracks and an error, the message is shown with Retry.
        tracks.isEmpty() && error != null -> scope.item { actionItem(error, onRetry, this) }
        // Reached only when tracks is empty, not loading, not searching and there is no error.
        tracks.isEmpty() -> scope.item(content = SongsSceneLambdas.noSongsLambda)
        else -> {
            if (error != null) scope.item { secondaryActionItem(error, onRetry, this) }
            // Track ids serve as lazy-list keys, and Compose throws on duplicate keys, so each id
            // may appear only once in the list. The last row's LaunchedEffect is keyed on the list
            // size. With 50 tracks, row 49 asks once for more; only a grown list, say 100 tracks,
            // lets row 99 ask again.
            scope.itemsIndexed(tracks, key = { _, track -> track.id }) { index, track ->
                if (index == tracks.lastIndex && !isSearching) LaunchedEffect(tracks.size) { onLoadMore() }
                // A row counts as favorite when albumFilter matches its id and starred flag, or
                // when isFavorite(track) is true. isCurrent decides which row shows the equalizer
                // slot, while the scene's isPlaying only decides whether the bars animate.
                SongListItem(
                    track = track,
                    index = index,
                    tracks = tracks,
                    state = selectionState,
                    isCurrent = track.id == currentTrackId,
                    isPlaying = isPlaying,
                    isDownloaded = track.id in downloadedIds,
                    isFavorite = albumFilter.matches(track.id, track.isStarred) || isFavorite(track),
                    rating = ratingOf(track),
                    showTrackNumbers = showTrackNumbers,
                    artwork = artwork,
                    onPlayTrackAt = onPlayTrackAt,
                    onPlayNext = onPlayNext,
                    onAddToQueue = onAddToQueue,
                    onAddToPlaylist = onAddToPlaylist,
                    onInfo = onInfo,
                    onGoToAlbum = onGoToAlbum,
                    onGoToArtist = onGoToArtist,
                    onDownload = onDownload,
                    onShare = onShare,
                    onToggleFavorite = onToggleFavorite,
                    onRate = onRate,
                    onArtistClick = onArtistClick,
                    onOpenLink = onOpenLink,
                    onPlayNextTracks = onPlayNextTracks,
                    onQueueTracks = onQueueTracks,
                    onAddTracksToPlaylist = onAddTracksToPlaylist,
                )
            }
            // While the next page loads, a spinner sits under the last row.
            if (isLoading && !isSearching) scope.item { LoadingIndicator(fillMaxSize = false) }
        }
    }
}

/**
 * One row of the songs list: the shared track row in the list's selection, with its context
 * menu. The menu of a row that is part of a multi-selection acts on the whole selection.
 */
@Composable
private fun SongListItem(
    track: Track,
    index: Int,
    tracks: List<Track>,
    state: ListViewState,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isDownloaded: Boolean,
    isFavorite: Boolean,
    rating: Int,
    showTrackNumbers: Boolean,
    artwork: @Composable (String, Modifier) -> Unit,
    onPlayTrackAt: (List<Track>, Int) -> Unit,
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onAddToPlaylist: ((Track) -> Unit)?,
    onInfo: ((Track) -> Unit)?,
    onGoToAlbum: ((Track) -> Unit)?,
    onGoToArtist: ((Track) -> Unit)?,
    onDownload: ((Track) -> Unit)?,
    onShare: ((Track) -> Unit)?,
    onToggleFavorite: ((Track) -> Unit)?,
    onRate: ((Track, Int) -> Unit)?,
    onArtistClick: ((String) -> Unit)?,
    onOpenLink: ((String) -> Unit)?,
    onPlayNextTracks: ((List<Track>) -> Unit)?,
    onQueueTracks: ((List<Track>) -> Unit)?,
    onAddTracksToPlaylist: ((List<Track>, String) -> Unit)?,
) {
    // Membership in the shared selection, checked again on each recomposition of the row.
    val selected = track.id in state.selection.ids
    // Every selection change replaces state.selection with what TrackSelection.apply returns for
    // the target, the full list and this row's index.
    val select = { target: TrackTarget -> state.selection = TrackSelection.apply(state.selection, target, tracks, index) }
    contextMenuArea(
        items = {
            val targets = TrackSelection.resolve(tracks, state.selection.ids, index)
            if (targets.size > 1) {
                // With more than one resolved target, the menu acts on them as a group. Play
                // starts the group from its first track, and rating calls onRate once per track
                // with the same value.
                songContextMenuItems(
                    songs = targets,
                    onPlay = { onPlayTrackAt(it, 0) },
                    onPlayNext = onPlayNextTracks,
                    onQueue = onQueueTracks,
                    onAddToPlaylist = onAddTracksToPlaylist,
                    onShowAlbum = onGoToAlbum,
                    onShowArtist = onGoToArtist,
                    onShowMusicBrainz = onOpenLink,
                    onRate = onRate?.let { rate -> { songs: List<Track>, value: Int -> songs.forEach { rate(it, value) } } },
                )
            } else {
                // Single-track menu: Download is left out once the track is downloaded, and the
                // group entry toggles this row in the selection.
                LocalSettings.buildTrackMenu(
                    track = track,
                    onPlay = { onPlayTrackAt(tracks, index) },
                    onPlayNext = onPlayNext,
                    onAddToQueue = onAddToQueue,
                    onAddToPlaylist = onAddToPlaylist,
                    onGetInfo = onInfo,
                    onShowAlbum = onGoToAlbum,
                    onShowArtist = onGoToArtist,
                    onRate = onRate,
                    onDownload = if (isDownloaded) null else onDownload,
                    onCopyShareLink = onShare,
                    onGroupSelected = { select(TrackTarget.TOGGLE) },
                    onLinkSelected = onOpenLink,
                    onFavoriteToggle = onToggleFavorite,
                    isFavorite = isFavorite,
                    rating = rating,
                )
            }
        },
    ) {
        // isCurrent becomes the row's isPlaying and the scene's isPlaying becomes
        // isEqualizerActive, so only the current row shows bars, animated while playback runs.
        // showTrackNumbers swaps the artwork for the number column. A click on the artist line
        // forwards the track's artistId and does nothing when it is null, while credit names go to
        // onArtistClick unchanged. A selected row drags every selected track, in list order.
        LibraryTrackRow(
            track = track,
            index = index,
            isPlaying = isCurrent,
            // A plain click plays from the row and makes it the anchor of a later Shift click.
            onClick = { state.selection = state.selection.copy(lastClicked = index); onPlayTrackAt(tracks, index) },
            coverContent = if (showTrackNumbers) null else artwork,
            isEqualizerActive = isPlaying,
            isFavorite = isFavorite,
            onFavoriteClick = onToggleFavorite?.let { toggle -> { toggle(track) } },
            rating = rating,
            isDownloaded = isDownloaded,
            onDownloadClick = onDownload?.let { download -> { download(track) } },
            onArtistClick = onArtistClick?.let { open -> { t: Track -> t.artistId?.let(open) } },
            onCreditClick = onArtistClick,
            showAlbum = true,
            groupTracks = if (selected) tracks.filter { it.id in state.selection.ids } else null,
            onSelect = select,
            isSelected = selected,
        )
    }
}

/**
 * Calls action and returns its result.
 */
private fun invokeAction(action: () -> Unit) = action()

private fun onTrackPlay(onPlay: (Track) -> Unit, track: Track) {
    onPlay(track)
}

private fun onTrackOpen(onOpen: (Track) -> Unit, track: Track) {
    onOpen(track)
}

private fun onTrackAdd(onAdd: (Track) -> Unit, track: Track) {
    onAdd(track)
}

private fun onTrackRemove(onRemove: (Track) -> Unit, track: Track) {
    onRemove(track)
}

private fun onTrackDownload(onDownload: (Track) -> Unit, track: Track) {
    onDownload(track)
}

private fun onTrackShare(onShare: (Track) -> Unit, track: Track) {
    onShare(track)
}

private fun invokeRetry(retry: () -> Unit) = retry()

private fun onTrackMore(onMore: (Track) -> Unit, track: Track) {
    onMore(track)
}

private fun onTrackInfo(onInfo: (Track) -> Unit, track: Track) {
    onInfo(track)
}

private fun onTrackRename(onRename: (Track) -> Unit, track: Track) {
    onRename(track)
}

private fun onTrackIndexed(onIndexed: (Track, Int) -> Unit, track: Track, index: Int) = onIndexed.invoke(track, index)

private fun onTrackSelectToggle(onToggle: (Track) -> Unit, track: Track) {
    onToggle(track)
}

private fun onTrackDrag(onDrag: (Track) -> Unit, track: Track) {
    onDrag(track)
}

private fun doNothing() {}

private fun onTrackDelete(onDelete: (Track) -> Unit, track: Track) = onDelete(track)

private fun onTrackMove(onMove: (Track) -> Unit, track: Track) = onMove(track)

/**
 * With a group, only onGroup runs, and nothing happens when onGroup is null; without a group,
 * onSingle receives the track.
 */
private fun onTrackGroupSelected(group: List<Track>?, onGroup: ((List<Track>) -> Unit)?, onSingle: (Track) -> Unit, track: Track) {
    if (group != null) {
        onGroup?.invoke(group)
    } else {
        onSingle(track)
    }
}

private fun onTrackHover(onHover: (Track) -> Unit, track: Track) = onHover(track)
private fun onSearchChanged(onChanged: (String) -> Unit, text: String) {
    onChanged(text)
}

private fun onSearchSubmit(onSubmit: (String) -> Unit, text: String) = onSubmit(text)

private fun onSearchClear(onClear: (String) -> Unit, text: String) = onClear(text)

private fun onTrackLike(onLike: (Track) -> Unit, track: Track) {
    onLike(track)
}

private fun onTrackUnlike(onUnlike: (Track) -> Unit, track: Track) {
    onUnlike(track)
}

private fun noOpCallback() {}

/**
 * Returns the state's current value.
 */
private fun readSearchFlag(state: State<Boolean>): Boolean = state.value

private fun readLoadingFlag(state: State<Boolean>): Boolean = state.value

private fun readSelectionFlag(state: State<Boolean>): Boolean = state.value

/**
 * Runs action only when isEmpty is false.
 */
private fun invokeIfNotEmpty(isEmpty: Boolean, action: () -> Unit) {
    if (!isEmpty) action()
}

/**
 * Runs action only when isDisabled is false.
 */
private fun invokeUnlessDisabled(isDisabled: Boolean, action: () -> Unit) {
    if (!isDisabled) action()
}

private fun onTrackSwipe(onSwipe: (Track) -> Unit, track: Track) {
    onSwipe(track)
}

/**
 * Returns false in every case.
 */
private fun isFeatureDisabled(): Boolean = false

/**
 * Returns false in every case.
 */
private fun isPlaylistEmpty(): Boolean = false
