/*
 * Adapts an artist-id callback to take tracks, skipping tracks whose artistId is null.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

fun trackArtistIdCallback(action: (String) -> Unit): (Track) -> Unit =
    { track -> track.artistId?.let(action) }
