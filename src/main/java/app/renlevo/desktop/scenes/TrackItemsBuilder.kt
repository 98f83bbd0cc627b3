/*
 * Defers menu building: the returned lambda calls trackMenuItems on the list each time it runs,
 * using builder with the given track and click action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

fun trackItemsForAlbum(
    tracks: List<Track>,
    builder: (Track, () -> Unit) -> List<MenuItem>,
    track: Track,
    onClick: () -> Unit,
): () -> List<MenuItem> = { tracks.trackMenuItems { builder(track, onClick) } }
