/*
 * Builds one row of an artist's track list: it reads favorite, library and count state for the
 * track from ArtistAlbumList, checks the selection, binds the callbacks to this track, and passes
 * everything to trackListItem in a single call.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

@Composable
fun artistTrackRowContent(
    track: Track,
    index: Int,
    onPlay: () -> Unit,
    rowContent: @Composable (String, Modifier) -> Unit,
    state: ArtistAlbumList,
    onArtistClick: ((String) -> Unit)?,
    selection: AlbumDetailActions<String>,
    tracksA: List<Track>,
    tracksB: List<Track>,
) {
    val isFavorite = state.favoriteState().isFavorite(track.id, track.isStarred)
    val toggleFavorite = state.onToggleFavorite()
    // Favorite toggling is offered only when a callback exists and canToggleFavorite allows it;
    // otherwise the row receives null.
    val favoriteAction = if (toggleFavorite != null && state.canToggleFavorite()) toggleFavorite else null
    // Keyed on the callback and track, so the bound lambda keeps its identity across
    // recompositions until either one changes.
    val onToggleFavorite: (() -> Unit)? = favoriteAction?.let { remember(it, track) { { it(track) } } }
    val isLibraryAdded = track.id in state.libraryTrackIds()
    val toggleLibrary = state.onToggleLibrary()
    val onToggleLibrary: (() -> Unit)? = toggleLibrary?.let { remember(it, track) { { it(track) } } }
    // A track missing from the count map shows 0.
    val trackCount = state.trackCounts()[track.id] ?: 0
    // Clicking a track whose artistId is null does nothing.
    val onTrackArtistClick: ((Track) -> Unit)? =
        onArtistClick?.let { remember(it) { { rowTrack: Track -> rowTrack.artistId?.let(it) } } }
    val isSelected = selection.isSelected(track.id)
    // Targets are applied against tracksB, while trackListItem receives tracksA.
    val onTarget: (TrackTarget) -> Unit = remember(selection, track, tracksB) {
        { target: TrackTarget -> selection.applyTarget(target, track, tracksB) }
    }
trackListItem(track, index, onPlay, rowContent, isFavorite, onToggleFavorite, isLibraryAdded, onToggleLibrary, trackCount, onTrackArtistClick, onArtistClick, isSelected, tracksA, onTarget)
}
