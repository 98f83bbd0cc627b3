/*
 * Renders one track row by deriving its flags and actions from the shared artist-detail state and
 * the selection, then passing them all to trackListItem.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.Track

/**
 * visibleTracks is passed to the row, while allTracks reaches only the selection handler.
 */
internal class TrackListItemContent(
    private val track: Track,
    private val index: Int,
    private val onPlay: () -> Unit,
    private val renderArtwork: @Composable (coverArt: String?, size: Modifier) -> Unit,
    private val state: ArtistDetailState,
    private val onArtistId: ((String) -> Unit)?,
    private val selection: SelectionState<String>,
    private val visibleTracks: List<Track>,
    private val allTracks: List<Track>,
) {
    @Composable
    fun Content() {
        // playAction exists only when onNowPlaying is set and showsNowPlaying() is true;
        // infoAction and artistAction are null when their handler is null; each wrapper is
        // remembered keyed on its handler, plus the track where it binds one.
        trackListItem(
            track = track,
            index = index,
            onPlay = onPlay,
            renderArtwork = renderArtwork,
            isCurrent = state.playback.isCurrent(track.id, track.isStarred),
            playAction = state.onNowPlaying?.takeIf { state.showsNowPlaying() }?.let { remember(it, track) { TrackPlayAction(it, track) } },
            expanded = track.id in state.expandedIds,
            infoAction = state.onInfo?.let { remember(it, track) { TrackInfoAction(it, track) } },
            bitRate = state.playCounts[track.id] ?: 0,
            artistAction = onArtistId?.let { remember(it) { TrackArtistIdCallback(it) } },
            onArtistId = onArtistId,
            selected = selection.isSelected(track.id),
            visibleTracks = visibleTracks,
            selectionHandler = remember(selection, track, allTracks) { TrackSelectionHandler(selection, track, allTracks) },
        )
    }
}
