/*
 * Builds the per-index grid content for tracks, like the other item builders, but the play
 * callback only reports the index. The actions and the row both receive a list cut down to at most
 * five tracks. A non-null onTrackMenu wraps the row in TrackRowWithMenu, which is given the track
 * and its actions.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.renlevo.android.model.Track

internal fun artistDetailGridItemB(
    items: List<Track>,
    onSelect: (Int) -> Unit,
    tracks: List<Track>,
    actions: AlbumDetailActions,
    onTrackMenu: ((Track, List<*>) -> Unit)?,
    rowContent: @Composable (Track, Int) -> Unit,
    artistAlbums: ArtistAlbumsState,
    onItemClick: (Int) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit = ArtistDetailGridItemB@{ index: Int ->
    val track = items[index]
    // The callback depends only on onSelect and index, so a change to tracks alone does not
    // rebuild it.
    val playTracks = remember(onSelect, index) { { onSelect(index) } }
    // Only the first five tracks are handed on.
    val groupTracks = tracks.take(5)
    // take(5) returns a shorter list unchanged, so three tracks stay three while eight become the
    // first five.
    val actionList = actions.trackActions(track, groupTracks)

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
            tracks = groupTracks,
        )
    }
    if (onTrackMenu != null) {
        val openMenu = remember(actionList, onTrackMenu, track, playTracks) {
            { onTrackMenu(track, actionList) }
        }
        TrackRowWithMenu(openMenu) { rowItem() }
    } else {
        rowItem()
    }
}
