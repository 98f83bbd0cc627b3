/*
 * Passes the tracks given at construction to the app's downloads service when invoked.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

internal class SaveTracksLambda(
    private val context: AppContext,
    private val tracks: List<Track>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        context.downloads().downloadTracks(tracks)
    }
}
