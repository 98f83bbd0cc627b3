/*
 * Flips whether a track is excluded in scrobble mode: the exclusion store is checked under
 * SCROBBLE and TRACK with the track's id, then the given exclusion is removed or added.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Exclusion
import app.renlevo.android.model.MediaCategory
import app.renlevo.android.model.QueueMode
import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class ScrobbleTrackCoroutine(private val context: AppContext, val track: Track, val exclusion: Exclusion) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Toggles the exclusion: removed when already flagged, added otherwise.
        if (context.exclusionStore().isFlagged(QueueMode.SCROBBLE, MediaCategory.TRACK, track.id)) {
            // The check uses track.id, but the change uses the passed exclusion, so that exclusion
            // must describe the same track for the toggle to flip.
            context.exclusionStore().removeExclusion(exclusion)
        } else {
            context.exclusionStore().addExclusion(exclusion)
        };
    }
}
