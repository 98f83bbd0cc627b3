/*
 * Builds one row of a favorites track list. It derives flags from the selected id, the album
 * filter, the selection state, the index map and the set of ids, then hands them with wrapped
 * callbacks to LibraryTrackRow. Each optional callback stays null when it is absent. Present
 * callbacks are remembered, so the row sees stable action objects across recompositions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.renlevo.android.model.AlbumFilter
import app.renlevo.android.model.Track

internal class FavoriteTrackRowContent(
    private val selectedId: String?,
    private val track: Track,
    private val albumFilter: AlbumFilter,
    private val onTrackPlay: ((Track) -> Unit)?,
    private val selection: SelectionState<String>,
    private val tracks: List<Track>,
    private val indexes: Map<String, Int>,
    private val selectedIds: Set<String>,
    private val onTrackDownload: ((Track) -> Unit)?,
    private val onTrackMenu: ((String) -> Unit)?,
    private val trackIndex: Int,
    private val onTrackReorder: (Int, List<Track>) -> Unit,
    private val reorderList: List<Track>,
    private val rowContent: @Composable (String, Modifier) -> Unit,
    private val isPlayable: Boolean,
) {
    @Composable
    fun Content() {
        val selectedId = selectedId
        // A null selectedId means no row is selected; otherwise only the track with an equal id
        // is.
        val isSelected = selectedId != null && track.getId() == selectedId
        val isStarred = albumFilter.accepts(track.getId(), track.isStarred())
        val onPlay = onTrackPlay?.let { action ->
            remember(action, track) {
                TrackSelectAction(action, track)
            }
        }
        val isChecked = selection.isSelected(track.getId())
        // An empty list or one with a single track yields null, so a group is passed only when
        // there are at least two tracks.
        val group = if (tracks.size > 1) tracks else null
        // Tracks missing from the index map fall back to 0.
        val index = indexes[track.getId()] ?: 0
        val isOffline = selectedIds.contains(track.getId())
        val onDownload = onTrackDownload?.let { action ->
            remember(action, track) {
                TrackDownloadAction(action, track)
            }
        }
        val onMenu = onTrackMenu?.let { action ->
            remember(action) {
                TrackMenuAction(action)
            }
        }
        // This is recreated whenever the callback, this row's position or the list changes, so a
        // reorder acts on the current values.
        val reorder = remember(onTrackReorder, trackIndex, reorderList) {
            TrackReorderAction(onTrackReorder, trackIndex, reorderList)
        }
        val toggle = remember(selection, track, reorderList) {
            TrackFavoriteToggle(selection, track, reorderList)
        }
        LibraryTrackRow(
            track = track,
            index = trackIndex,
            selected = isSelected,
            onReorder = reorder,
            rowContent = rowContent,
            isPlayable = isPlayable,
            active = false,
            playing = isStarred,
            onPlay = onPlay,
            isHovering = isChecked,
            coverArtId = null,
            trackCount = index,
            isOffline = isOffline,
            onDownload = onDownload,
            onMenu = onMenu,
            onRename = onTrackMenu,
            alsoInAlbumTitles = null,
            changeButtonLabel = group,
            favoriteButton = toggle,
            onOfflineClick = null
        )
    }
}
