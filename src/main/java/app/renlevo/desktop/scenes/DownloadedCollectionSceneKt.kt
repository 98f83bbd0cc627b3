package app.renlevo.desktop.scenes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.ArtistNames
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Typography
import app.renlevo.desktop.artworkStyle
import app.renlevo.desktop.contextLocal
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

private val artworkSize: Dp = 260.dp

@Composable
fun DownloadedCollectionScene(
    mode: SelectionResult,
    tracks: List<Track>,
    currentTrackId: String?,
    onPlayFrom: (tracks: List<Track>, index: Int) -> Unit,
    onShuffle: (tracks: List<Track>) -> Unit,
    onBack: () -> Unit,
    artwork: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
    modifier: Modifier = Modifier,
    onPlayNext: ((Track) -> Unit)? = null,
    onAddToQueue: ((Track) -> Unit)? = null,
    onRemoveDownload: ((Track) -> Unit)? = null,
    playlistName: String? = null
) {
    val colors = AppTheme.colors

    val scrollState: ScrollState = rememberScrollState()

    val (title, subtitle) = when (mode) {
        SelectionResult.ALBUM -> {
            // The album title and artist come only from the first track, and blank values count as
            // missing.
            val album = tracks.firstOrNull()?.album?.takeIf { it.isNotBlank() } ?: "Unknown Album"
            val artist = tracks.firstOrNull()?.artist?.takeIf { it.isNotBlank() } ?: "Unknown Artist"
            album to artist
        }
        SelectionResult.ARTIST -> {
            val artistName = ArtistNames.commonArtist(tracks) ?: "Unknown Artist"
            // Pluralises the count, giving "1 track" but "0 tracks" and "2 tracks".
            artistName to "${tracks.size} track${if (tracks.size != 1) "s" else ""}"
        }
        SelectionResult.PLAYLIST -> {
            val name = playlistName?.takeIf { it.isNotBlank() } ?: "Playlist"
            name to "${tracks.size} track${if (tracks.size != 1) "s" else ""}"
        }
    }

    // Uses the first track that has cover art, so a leading track without art doesn't leave the
    // header blank.
    val coverArtId: String? = remember(tracks) { tracks.firstNotNullOfOrNull { it.coverArtId } }

    // Recomputed only when mode or tracks change, not on every scroll-driven recomposition.
    val groups: List<ArtworkContentScales> = remember(mode, tracks) {
        groupForMode(mode, tracks)
    }

    Box(
        modifier = modifier.fillMaxSize().background(colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = Spacing.Dimens.spacingLarge)
                .padding(top = Spacing.Dimens.spacingMedium),
            verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacingLarge)
        ) {
            // Back header
            Row(
                modifier = Modifier.clip(RoundedCornerShape(AppShapes.small)).onPress(
                    onBack
                ).padding(vertical = Spacing.Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(16.dp),
                    tint = colors.onSurfaceVariant
                )
                Text(
                    text = "Downloads",
                    color = colors.onSurfaceVariant,
                    style = Typography.bodyLarge
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacingLarge)) {
                // Artwork
                Box(
                    modifier = Modifier
                        .size(artworkSize)
                        .artworkStyle()
                        .shadow(20.dp, RoundedCornerShape(AppShapes.large))
                        .clip(RoundedCornerShape(AppShapes.large))
                        .background(colors.surface),
                    contentAlignment = Alignment.Center
                ) {
                    artwork(coverArtId, Modifier.fillMaxSize())
                }

                // Title + subtitle
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacingTiny)) {
                    Text(text = title, color = colors.onSurface, maxLines = 3, style = Typography.titleLarge)
                    Text(text = subtitle, color = colors.onSurfaceVariant, style = Typography.bodyMedium)

                    // Play / Shuffle buttons
                    Row(
                        modifier = Modifier.padding(top = Spacing.Dimens.spacingXSmall),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.Dimens.spacingTiny)
                    ) {
                        primaryButton(
                            text = "Play",
                            onClick = { if (tracks.isNotEmpty()) onPlayFrom(tracks, 0) }
                        )
                        Box(
                            modifier = Modifier.clip(RoundedCornerShape(AppShapes.medium)).background(colors.primary).onPress(
                            { if (tracks.isNotEmpty()) onShuffle(tracks) }
                            ).padding(horizontal = Spacing.Dimens.spacingMedium, vertical = 10.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = "Shuffle",
                                color = colors.onSurface,
                                style = Typography.bodyLarge
                            )
                        }
                    }
                }
            }

            // Rows
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // One album, or no grouping at all (album and playlist modes return an empty
                // list), falls through to the flat list without headers.
                if (groups.size > 1) {
                    groups.forEachIndexed { groupIndex, group ->
                        Text(
                            text = group.title,
                            color = colors.onSurfaceVariant,
                            style = Typography.bodyLarge,
                            modifier = Modifier.padding(
                                top = if (groupIndex == 0) 0.dp else Spacing.Dimens.spacingXSmall,
                                bottom = 2.dp
                            )
                        )
                        for (entry in group.entries) {
                            val track: Track = entry.track
                            val index: Int = entry.index
                            DownloadedRow(
                                mode = mode,
                                track = track,
                                index = index,
                                tracks = tracks,
                                currentTrackId = currentTrackId,
                                onPlayFrom = onPlayFrom,
                                onPlayNext = onPlayNext,
                                onAddToQueue = onAddToQueue,
                                onRemoveDownload = onRemoveDownload,
                                artwork = artwork
                            )
                        }
                    }
                } else {
                    tracks.forEachIndexed { index, track ->
                        DownloadedRow(
                            mode = mode,
                            track = track,
                            index = index,
                            tracks = tracks,
                            currentTrackId = currentTrackId,
                            onPlayFrom = onPlayFrom,
                            onPlayNext = onPlayNext,
                            onAddToQueue = onAddToQueue,
                            onRemoveDownload = onRemoveDownload,
                            artwork = artwork
                        )
                    }
                }
            }

            Spacer(Modifier.height(Spacing.Dimens.spacingXLarge))
        }

        // Declared after the scrolling Column so it sits on top of the content inside the Box.
        ScrollableContainer(scrollState = scrollState)
    }
}

@Composable
private fun DownloadedRow(
    mode: SelectionResult,
    track: Track,
    index: Int,
    tracks: List<Track>,
    currentTrackId: String?,
    onPlayFrom: (tracks: List<Track>, index: Int) -> Unit,
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onRemoveDownload: ((Track) -> Unit)?,
    artwork: @Composable (coverArtId: String?, modifier: Modifier) -> Unit
) {
    contextMenuArea(
        items = { buildMenuItems(onPlayNext, onAddToQueue, onRemoveDownload, onPlayFrom, tracks, index, track) }
    ) {
        CompositionLocalProvider(contextLocal provides null) {
            // Without the null check, a row whose id happened to be null could be marked as
            // current while nothing is playing.
            val isCurrent: Boolean = currentTrackId != null && track.id == currentTrackId
            LibraryTrackRow(
                track, index, isCurrent, { onPlayFrom(tracks, index) },
                artwork.takeIf { mode != SelectionResult.ALBUM || track.artist != track.albumArtist },
                showArtist = true,
            )
        }
    }
}

fun groupForMode(mode: SelectionResult, tracks: List<Track>): List<ArtworkContentScales> {
    return when (mode) {
        SelectionResult.ARTIST -> groupByAlbum(tracks)
        // An empty list here forces the ungrouped layout below.
        SelectionResult.ALBUM, SelectionResult.PLAYLIST -> emptyList()
    }
}

fun groupByAlbum(tracks: List<Track>): List<ArtworkContentScales> {
    val groups = mutableListOf<ArtworkContentScales>()
    var albumKey: String? = null
    val entries = mutableListOf<ArtworkContentScales.Entry>()

    // Grouping only follows consecutive runs, so tracks must arrive sorted by album. If an album's
    // tracks are split by another album, it shows up as two separate groups with the same title.
    tracks.forEachIndexed { index, track ->
        val key: String = track.albumId ?: "name:${track.album ?: ""}"
        if (albumKey != key) {
            // Flush previous group
            flushAlbumGroup(albumKey, entries, groups)
            albumKey = key
        }
        // The index is the track's position in the full list, not within the group, so playing a
        // grouped row still starts from the right spot in the whole list.
        entries.add(ArtworkContentScales.Entry(index, track))
    }
    // The final run is never followed by a key change, so it has to be flushed here. For an empty
    // list, albumKey stays null and nothing is added.
    flushAlbumGroup(albumKey, entries, groups)
    return groups
}

private fun flushAlbumGroup(
    albumKey: String?,
    entries: MutableList<ArtworkContentScales.Entry>,
    groups: MutableList<ArtworkContentScales>
) {
    // The first flush, before any key is set, finds a null key and no entries, so it does nothing.
    if (albumKey != null && entries.isNotEmpty()) {
        val title: String = entries[0].track.album?.takeIf { it.isNotBlank() } ?: "Unknown Album"
        groups.add(
            ArtworkContentScales(
                title = title,
                entries = entries.toList()
            )
        )
        entries.clear()
    }
}

private fun buildMenuItems(
    onPlayNext: ((Track) -> Unit)?,
    onAddToQueue: ((Track) -> Unit)?,
    onRemoveDownload: ((Track) -> Unit)?,
    onPlayFrom: (tracks: List<Track>, index: Int) -> Unit,
    tracks: List<Track>,
    index: Int,
    track: Track
): List<MenuItem> {
    val items = mutableListOf<MenuItem>()
    // Play is always offered. The other entries appear only when their callback was supplied.
    items.add(MenuItem.ToggleItem("Play") { onPlayFrom(tracks, index) })
    if (onPlayNext != null) {
        items.add(MenuItem.ToggleItem("Play Next") { onPlayNext(track) })
    }
    if (onAddToQueue != null) {
        items.add(MenuItem.ToggleItem("Add to Queue") { onAddToQueue(track) })
    }
    if (onRemoveDownload != null) {
        // The divider is added only together with Remove Download, setting it apart from the
        // playback actions.
        items.add(MenuItem.Divider)
        items.add(MenuItem.ToggleItem("Remove Download") { onRemoveDownload(track) })
    }
    return items
}
