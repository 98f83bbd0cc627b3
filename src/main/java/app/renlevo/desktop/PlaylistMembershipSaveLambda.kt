/*
 * Saves a playlist's membership to the playlist membership store as the playlist id plus its track
 * ids, kept in track-list order.
 */
package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import kotlinx.coroutines.CoroutineScope

internal class PlaylistMembershipSaveLambda(
    private val context: AppContext,
    private val playlistId: String,
    private val playlist: SubsonicClient.PlaylistRead,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        context.playlistMembershipStore().saveMembership(playlistId, playlist.tracks.map { it.id })
    }
}
