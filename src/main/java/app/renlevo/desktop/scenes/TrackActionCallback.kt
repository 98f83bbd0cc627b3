/*
 * Binds one track to a callback, calling it on each invocation.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackActionCallback(
    private val callback: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        callback(track)
    }
}
