/*
 * Binds a scope, AppContext and shared resume state to launchPlaylist, giving a function that
 * starts a Playlist.
 */
package app.renlevo.desktop

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.ResumePoint
import kotlin.Pair
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope

/**
 * state holds an optional ResumePoint, a Track list and an optional string pair, passed unchanged
 * to launchPlaylist.
 */
internal class PlayPlaylistReference(
    private val scope: CoroutineScope,
    private val appContext: AppContext,
    private val state:
        MutableState<
            Triple<ResumePoint?, List<Track>, Pair<String, String>?>
        >,
) : Function1<Playlist, Unit> {
  fun playPlaylistFromTile(playlist: Playlist) =
      launchPlaylist(scope, appContext, state, playlist)

  override operator fun invoke(p1: Playlist) = playPlaylistFromTile(p1)
}
