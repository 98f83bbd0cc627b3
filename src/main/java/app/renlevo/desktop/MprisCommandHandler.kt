package app.renlevo.desktop

import app.renlevo.android.model.RepeatMode
import app.renlevo.desktop.player.PlaybackController
import app.renlevo.desktop.system.MprisCommands
import app.renlevo.desktop.system.MprisLoopMode

/**
 * Carries out MPRIS commands on the [PlaybackController].
 */
class MprisCommandHandler(
  private val player: PlaybackController,
  private val quitHandler: () -> Unit,
  private val raiseHandler: () -> Unit,
) : MprisCommands {

  override fun onPlay() {
    setPlaying(true)
  }

  override fun onPause() {
    setPlaying(false)
  }

  override fun onPlayPause() {
    // Flips unconditionally, unlike onPlay and onPause, which check the current state first.
    player.togglePlay()
  }

  override fun onStop() {
    player.stopAndClear()
  }

  override fun onNext() {
    player.next()
  }

  override fun onPrevious() {
    player.rewindOrStepBack()
  }

  override fun onSeek(offsetMs: Long) {
    // A negative offset past the start clamps to 0, for example 3000 - 5000 gives 0. There is no
    // upper bound.
    val target = (player.playbackState.value.positionMs + offsetMs).coerceAtLeast(0L)
    player.seekTo(target)
  }

  override fun onSetPosition(trackId: String, positionMs: Long) {
    // Only seek while the caller's track id still matches the current track.
    val current = player.playbackState.value.track?.id ?: return
    // Compared through CacheHelper.matchesTrackId rather than plain equality.
    if (app.renlevo.desktop.CacheHelper.matchesTrackId(trackId, current))
      player.seekTo(positionMs)
  }

  override fun onSetVolume(volume: Double) {
    // Out-of-range values clamp, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
    player.setVolume(volume.toFloat().coerceIn(0f, 1f))
  }

  override fun onSetLoop(mode: MprisLoopMode) {
    // Step through the repeat modes until the requested one is set.
    repeat(RepeatMode.entries.size) {
      if (app.renlevo.desktop.CacheHelper.toLoopMode(player.playbackState.value.repeatMode) == mode) return
      player.cycleRepeat()
    }
  }

  override fun onSetShuffle(shuffle: Boolean) {
    // Toggles only on a mismatch, so repeating the same request changes nothing.
    if (player.playbackState.value.shuffleEnabled != shuffle) player.toggleShuffle()
  }

  override fun onQuit() {
    quitHandler()
  }

  override fun onRaise() {
    raiseHandler()
  }

  // Opening URIs is not supported.
  override fun onOpenUri(uri: String) = Unit

  /**
   * Drive playback toward [playing] without blindly flipping it, so a `Play` aimed
   * at a track that is already playing does not end up pausing it.
   */
  private fun setPlaying(playing: Boolean) {
    if (player.playbackState.value.isPlaying != playing) player.togglePlay()
  }
}
