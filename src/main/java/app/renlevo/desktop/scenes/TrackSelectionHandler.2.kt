/*
 * Builds a handler that passes each TrackTarget to selection.applyTarget with the captured track
 * and list; it is created fresh on each call rather than remembered.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackTarget

fun trackSelectionHandler(selection: AlbumDetailActions<String>, track: Track, tracks: List<Track>): (TrackTarget) -> Unit =
    { target -> selection.applyTarget(target, track, tracks) }
