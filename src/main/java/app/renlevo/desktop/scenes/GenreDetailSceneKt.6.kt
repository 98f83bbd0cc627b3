package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.ThemeColors
import app.renlevo.desktop.Typography

@Composable
private fun LazyGridItemScope.SongsSection(
    colors: ThemeColors,
    genre: Genre,
    list: List<Track>,
    onPlay: () -> Unit,
    onShuffle: () -> Unit
) {
    Column(modifier = Modifier.padding(top = Spacing.sectionTop, bottom = Spacing.gap), verticalArrangement = Arrangement.spacedBy(Spacing.gap), horizontalAlignment = Alignment.Start) {
        Text(text = "Songs", color = colors.primaryText, style = Typography.sectionTitle())
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gap)) {
            // A null label leaves that chip out entirely.
            CountLabels.songs(genre.songCount)?.let { songs ->
                Chip(songs)
            }
            CountLabels.albums(genre.albumCount)?.let { albums ->
                Chip(albums)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.gap)) {
            // Both buttons follow the loaded list, not genre.songCount, so they stay disabled
            // until tracks arrive even when the count is above zero.
            ActionButton(icon = Icons.Filled.PlayArrow, label = "Play", primary = true, enabled = list.isNotEmpty(), onClick = onPlay)
            ActionButton(icon = Icons.Filled.Shuffle, label = "Shuffle", primary = false, enabled = list.isNotEmpty(), onClick = onShuffle)
        }
    }
}

/**
 * Loading, error and empty states also take the full line width, so each stays a single row
 * instead of being cut into one grid cell.
 */
private fun LazyGridItemSpanScope.loadingSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

private fun LazyGridItemSpanScope.errorSpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.ErrorState(
    genre: Genre,
    errorMessage: String?,
    onRetry: () -> Unit
) {
    EmptyState(icon = Icons.Filled.Category, title = "Couldn't load songs for " + genre.name, message = errorMessage, actionLabel = "Retry", onAction = onRetry)
}

private fun LazyGridItemSpanScope.emptySpan(): GridItemSpan = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.EmptySongsState(
    genre: Genre
) {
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
 * The index is ignored, so every track row spans the full line width and the grid lays tracks out
 * one per row at any column count.
 */
private fun LazyGridItemSpanScope.trackSpan(index: Int): GridItemSpan = GridItemSpan(maxLineSpan)

private fun playTrackAt(onPlayTracks: (List<Track>, Int) -> Unit, tracks: List<Track>, index: Int) {
    // The whole list goes with the index, so playback starts at that track and keeps its
    // neighbours queued.
    onPlayTracks(tracks, index)
}

private fun selectTrack(onSelect: (Track) -> Unit, track: Track) {
    onSelect(track)
}

private fun requestTrackMenu(onMenu: (Track) -> Unit, track: Track) {
    onMenu(track)
}

private fun openArtist(onArtistClick: (String) -> Unit, track: Track) {
    // Tracks with a null artistId never call onArtistClick, so clicking the artist does nothing.
    track.artistId?.let { artistId -> onArtistClick(artistId) }
}

private fun applyTarget(actions: TrackActions, track: Track, tracks: List<Track>, target: TrackTarget) {
    actions.handle(target, track, tracks)
}
