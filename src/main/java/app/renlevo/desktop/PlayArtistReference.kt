/*
 * Captures a coroutine scope, AppContext and PlaybackController so that an Artist can be handed to
 * launchArtist through a one-argument function value.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Artist
import app.renlevo.desktop.player.PlaybackController
import kotlinx.coroutines.CoroutineScope

internal class PlayArtistReference(
    private val scope: CoroutineScope,
    private val appContext: AppContext,
    private val player: PlaybackController,
) : Function1<Artist, Unit> {
  fun playArtist(artist: Artist) = launchArtist(scope, appContext, player, artist)

  override operator fun invoke(p1: Artist) = playArtist(p1)
}
