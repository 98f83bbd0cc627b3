/*
 * Captures a suspend block with a smart playlist and track list; runWith calls the block with
 * those captured values.
 */
package app.renlevo.desktop

import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class SmartPlaylistJob(
    private val block: suspend (SmartPlaylist, List<Track>) -> Unit,
    private val playlist: SmartPlaylist,
    private val list: List<Track>,
) {
    suspend fun runWith(scope: CoroutineScope) {
        block(playlist, list)
    }
}
