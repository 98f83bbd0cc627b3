/*
 * Exposes the playback controller's current position, in milliseconds, as a read.
 */
package app.renlevo.desktop

class LivePositionRef(private val player: app.renlevo.desktop.player.PlaybackController) {
    fun readLivePositionMs(): Long = (player).livePositionMs()
}
