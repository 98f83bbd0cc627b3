/*
 * Returns the grid item lambda: for each index it reads the track from items and builds a play
 * callback that hands tracks and the index to onSelect. It gets the actions for that track and
 * renders ArtistDetailTrackItem with them. If onTrackMenu is non-null, TrackRowWithMenu wraps the
 * row and is given the track and its actions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.renlevo.android.model.Track

internal fun artistDetailGridItemC(
    items: List<Track>,
    onSelect: (List<Track>, Int) -> Unit,
    tracks: List<Track>,
    actions: AlbumDetailActions,
    onTrackMenu: ((Track, List<*>) -> Unit)?,
    rowContent: @Composable (Track, Int) -> Unit,
    artistAlbums: ArtistAlbumsState,
    onItemClick: (Int) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = ArtistDetailGridItemC@{ index: Int ->
    val track = items[index]
    // Remembered so that recomposition reuses the same callback until onSelect, tracks or index
    // changes.
    val playTracks = remember(onSelect, tracks, index) { { onSelect(tracks, index) } }
    val actionList = actions.trackActions(track, tracks)

    val rowItem: @Composable () -> Unit = {
        ArtistDetailTrackItem(
            track = track,
            index = index,
            onClick = playTracks,
            rowContent = rowContent,
            artistAlbums = artistAlbums,
            onItemClick = onItemClick,
            actions = actions,
            actionList = actionList,
            tracks = tracks,
        )
    }
    // The menu lambda is remembered too, keyed on its inputs.
    if (onTrackMenu != null) {
        val openMenu = remember(actionList, onTrackMenu, track, playTracks) {
            { onTrackMenu(track, actionList) }
        }
        TrackRowWithMenu(openMenu) { rowItem() }
    } else {
        rowItem()
    }
}
