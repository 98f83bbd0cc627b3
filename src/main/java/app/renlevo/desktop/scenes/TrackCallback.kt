/*
 * Captures a track and passes it to callback whenever invoked.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackCallback(
    private val callback: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        callback(track)
    }
}
