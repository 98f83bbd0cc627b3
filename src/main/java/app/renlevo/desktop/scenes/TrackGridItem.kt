/*
 * Renders one track row of the favorites grid. For a cell index it takes the track and derives
 * per-track state from the selection context and related tracks. It remembers a menu callback that
 * builds a TrackRememberAction from every handler and runs it. The row drawn by
 * FavoriteTrackRowContent is wrapped in ItemContextMenuHost with that callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

/**
 * Only the index passed to invoke varies per cell. Every other value is shared by every cell the
 * instance renders.
 */
class TrackGridItem(
    private val items: List<Track>,
    private val trackContext: SelectionState,
    private val relatedTracks: List<Track>,
    private val onTrackPlay: (String?, Track) -> Unit,
    private val onSelect: (String?) -> Unit,
    private val selectedIds: Set<String>,
    private val filter: AlbumFilter,
    private val trackStates: Map<String, TrackState>,
    private val onToggle: (String, Boolean) -> Unit,
    private val onArtist: (String) -> Unit,
    private val onRate: (Int) -> Unit,
    private val onRemove: (Track) -> Unit,
    private val onAddToQueue: (Track) -> Unit,
    private val onPlayNext: (Track) -> Unit,
    private val onMore: (Track) -> Unit,
    private val onShare: (Track, Int) -> Unit,
    private val onDragStart: (String) -> Unit,
    private val onLyrics: (Track) -> Unit,
    private val onFavorite: (Track) -> Unit,
    private val onDownload: (Track) -> Unit,
    private val onEdit: (Track) -> Unit,
    private val onDelete: (Track) -> Unit,
    private val onReorder: (Track) -> Unit,
    private val onDeleteTrack: (String) -> Unit,
    private val label: String,
    private val header: @Composable (String, Modifier) -> Unit,
    private val sortable: Boolean
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // An index outside items throws before anything is composed.
        val track = items[index]
        // Computed first because both the menu callback and the row consume it.
        val trackStatesForTrack = rememberTrackStatesForTrack(trackContext, track, relatedTracks)
        // The keys match exactly the values the action captures, including index. A change to any
        // handler, the selection set or the state map replaces the callback. Fresh lambda
        // instances from the caller on every recomposition would rebuild it each time.
        val menuActions = remember(
            trackStatesForTrack,
            onTrackPlay,
            relatedTracks,
            index,
            onSelect,
            selectedIds,
            track,
            filter,
            trackStates,
            onToggle,
            onArtist,
            onRate,
            onRemove,
            onAddToQueue,
            onPlayNext,
            onMore,
            onShare,
            onDragStart,
            onLyrics,
            onFavorite,
            onDownload,
            onEdit,
            onDelete,
            onReorder,
            onDeleteTrack
        ) {
            {
                // A new TrackRememberAction is built each time the callback runs, not at
                // composition, and is invoked at once.
                TrackRememberAction(
                    trackStatesForTrack = trackStatesForTrack,
                    onTrackPlay = onTrackPlay,
                    onSelect = onSelect,
                    selectedIds = selectedIds,
                    track = track,
                    filter = filter,
                    trackStates = trackStates,
                    onArtist = onArtist,
                    onRate = onRate,
                    onRemove = onRemove,
                    onAddToQueue = onAddToQueue,
                    onPlayNext = onPlayNext,
                    onMore = onMore,
                    onShare = onShare,
                    onDragStart = onDragStart,
                    onLyrics = onLyrics,
                    onFavorite = onFavorite,
                    onDownload = onDownload,
                    onEdit = onEdit,
                    onDelete = onDelete,
                    onReorder = onReorder,
                    onDeleteTrack = onDeleteTrack,
                    relatedTracks = relatedTracks,
                    index = index,
                    onToggle = onToggle
                ).invoke()
            }
        }
        ItemContextMenuHost(menuActions) {
            // Gets the same track, index, selection and state as the action, plus trackContext,
            // label, header and sortable. Menu-only handlers such as onTrackPlay are not passed.
            FavoriteTrackRowContent(
                label = label,
                track = track,
                filter = filter,
                onDeleteTrack = onDeleteTrack,
                trackContext = trackContext,
                trackStatesForTrack = trackStatesForTrack,
                trackStates = trackStates,
                selectedIds = selectedIds,
                onDragStart = onDragStart,
                onSelect = onSelect,
                index = index,
                onToggle = onToggle,
                relatedTracks = relatedTracks,
                header = header,
                sortable = sortable
            ).Content()
        }
    }
}
