/*
 * Binds one fixed track to a track callback, so it can be fired as a no-argument action.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Track

class TrackInvokeAction(
    private val onInvoke: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    fun invokeTrack() {
        onInvoke(track)
    }

    override fun invoke() {
        invokeTrack()
    }
}
