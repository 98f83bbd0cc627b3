/*
 * Builds the arguments for one LibraryTrackRow from a track and the list's shared state, then
 * draws it. Flags come from direct lookups in selectedId, filter, selectedIds, indexMap and
 * selection. Each callback is wrapped together with the track or index it needs inside remember,
 * so the wrappers keep their identity across recompositions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

internal class SongRowLambda(
    private val selectedId: String?,
    private val track: Track,
    private val filter: AlbumFilter,
    private val onPlay: ((Track) -> Unit)?,
    private val onTrackAction: ((Track) -> Unit)?,
    private val selectedIds: Set<String>,
    private val indexMap: Map<String, Int>,
    private val selection: SelectionState<String>,
    private val tracks: List<Track>,
    private val index: Int,
    private val onGroupSelected: (List<Track>, Int) -> Unit,
    private val group: List<Track>,
    private val rowContent: @Composable (String, Modifier) -> Unit,
    private val highlighted: Boolean,
    private val onItemAction: (Track) -> Unit,
    private val onText: (String) -> Unit,
    private val isSelectable: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A null selectedId marks no row.
        val isSelected = selectedId != null && track.id == selectedId
        val starred = filter.matches(track.id, track.isStarred)
        // Playing is offered only when onPlay exists and isSelectable is true; otherwise the row
        // gets a null onPlay.
        val playAction = if (onPlay != null && isSelectable) onPlay else null
        val playCallback = if (playAction == null) null
            else remember(playAction, track) { TrackCallback(playAction, track) }
        val actionCallback = if (onTrackAction == null) null
            else remember(onTrackAction, track) { TrackActionCallback(onTrackAction, track) }
        val contains = selectedIds.contains(track.id)
        // An id missing from indexMap gives 0.
        val rating = indexMap[track.id] ?: 0
        val selected = selection.isSelected(track.id)
        // A list of one or zero tracks is passed as null, so trackGroup is set only when there are
        // at least two.
        val groupOrNull = if (tracks.size > 1) tracks else null
        val indexedCallback = remember(onGroupSelected, group, index) {
            IndexedCallback(onGroupSelected, group, index) }
        val playlistCallback = remember(selection, track, group) {
            PlaylistPickCallback(selection, track, group) }
        LibraryTrackRow(track, index, isSelected, indexedCallback, rowContent = rowContent, highlighted = highlighted,
            starred = starred,
            onPlay = playCallback, selected = selected,
            rating = rating, contains = contains, onActSelected = actionCallback,
            onItemAction = onItemAction, onText = onText,
            trackGroup = groupOrNull, onPickAction = playlistCallback)
    }
}
