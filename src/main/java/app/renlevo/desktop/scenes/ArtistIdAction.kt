/*
 * Wraps an artist callback so it can be used as a track handler. It forwards only the track's
 * artistId.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class ArtistIdAction(
    private val onArtist: (String) -> Unit
) : (Track) -> Unit {
    fun onTrackSelected(track: Track) {
        val artistId = track.artistId
        // A track with a null artistId is ignored, and onArtist is not called.
        if (artistId != null) {
            onArtist(artistId)
        }
    }

    override fun invoke(track: Track) {
        onTrackSelected(track)
    }
}
