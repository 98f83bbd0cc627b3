/*
 * Renders one row of a lazy track list, chosen by index, and wraps it in a context menu. invoke
 * reads the track and asks for more data when the row is the last of allTracks and hasMore is set.
 * It then computes the track's group with TrackMatcher.match. That group feeds both the row body,
 * built by SongRowLambda, and the menu, built by MenuFactory and memoised on its inputs. The class
 * holds no per-index state, so the index alone decides which row is drawn.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

class LazyTrackItem(
    private val tracks: List<Track>,
    private val allTracks: List<Track>,
    private val hasMore: Boolean,
    private val onLoadMore: () -> Unit,
    private val selection: SelectionState<String>,
    private val onPlaylistAction: (List<Track>, Int) -> Unit,
    private val selectedIds: Set<String>,
    private val filter: AlbumFilter,
    private val onRemove: (Track) -> Unit,
    private val onMove: (Track) -> Unit,
    private val indexMap: Map<String, Int>,
    private val onGroupSelected: (List<Track>, Int) -> Unit,
    private val onAction1: (Track) -> Unit,
    private val onAction2: (Track) -> Unit,
    private val onAction3: (Track) -> Unit,
    private val onAction4: (Track) -> Unit,
    private val onAction5: (Track) -> Unit,
    private val onAction6: (Track) -> Unit,
    private val onAction7: (Track) -> Unit,
    private val onTrackAction: (Track, Int) -> Unit,
    private val onAction8: ((Track) -> Unit)?,
    private val onAction9: (Track) -> Unit,
    private val onAction10: (Track) -> Unit,
    private val onAction11: (Track) -> Unit,
    private val onAction12: (Track) -> Unit,
    private val onAction13: (Track) -> Unit,
    private val onAction14: (Track) -> Unit,
    private val onAction15: ((Track) -> Unit)?,
    private val onAction16: (Track) -> Unit,
    private val onAction17: (Track) -> Unit,
    private val selectedId: String?,
    private val rowContent: @Composable (String, Modifier) -> Unit,
    private val isSelectable: Boolean,
    private val onText: (String) -> Unit,
    private val isEnabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = tracks[index]
        // Runs only for the last entry of allTracks, and only when hasMore is true.
        if (index == allTracks.lastIndex && hasMore) {
            // The wrapper is remembered against onLoadMore, so the same object survives
            // recompositions and the effect below only sees a new key when the callback itself
            // changes.
            val loadMore = remember(onLoadMore) { RunSuspendAction(onLoadMore) }
            // Keyed on allTracks.size and loadMore, so the effect is relaunched only when one of
            // them changes, not on every recomposition.
            LaunchedEffect(allTracks.size, loadMore)
        }
        // The group is recomputed on every recomposition and shared by the row and the menu below.
        val group = TrackMatcher.match(selection, track, allTracks)
        // Arguments are positional: the matched group fills SongRowLambda's tracks, allTracks
        // fills its group, isSelectable fills highlighted, and isEnabled fills its isSelectable.
        val rowViewBlock: @Composable () -> Unit = {
            SongRowLambda(
                selectedId,
                track,
                filter,
                onAction15,
                onAction8,
                selectedIds,
                indexMap,
                selection,
                group,
                index,
                onGroupSelected,
                allTracks,
                rowContent,
                isSelectable,
                onAction7,
                onText,
                isEnabled,
            ).invoke()
        }
        // Memoised on every value MenuFactory reads, so a change to any of them rebuilds the menu
        // while unchanged rows reuse the cached block.
        val rowMenuBlock = remember(
            group,
            onPlaylistAction,
            allTracks,
            index,
            selectedIds,
            track,
            filter,
            onRemove,
            onMove,
            indexMap,
            onGroupSelected,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onTrackAction,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            onAction12,
            onAction13,
            onAction14,
            onAction15,
            onAction16,
            onAction17,
        ) {
            MenuFactory(
                group,
                onPlaylistAction,
                selectedIds,
                track,
                filter,
                onRemove,
                onMove,
                indexMap,
                onAction1,
                onAction2,
                onAction3,
                onAction4,
                onAction5,
                onAction6,
                onAction7,
                onTrackAction,
                onAction8,
                onAction9,
                onAction10,
                onAction11,
                onAction12,
                onAction13,
                onAction14,
                onAction15,
                onAction16,
                onAction17,
                allTracks,
                index,
                onGroupSelected,
            )
        }
        // rowViewBlock is not remembered, so the row body is rebuilt on each composition while the
        // menu keeps its cached block.
        contextMenuArea(rowMenuBlock) { rowViewBlock() }
    }
}
