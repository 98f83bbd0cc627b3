/*
 * Offers a track to a session for the given generation. If the track is refused while that
 * generation is still the active one, a stopped-playback status naming the session is appended.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track
import kotlinx.coroutines.CoroutineScope

private suspend fun AppContext.checkStoppedAccepting(
    session: AppContext.PlayerSession,
    track: Track,
    generation: Int,
    scope: CoroutineScope,
) {
    val accepted = acceptTrack(session.id, track, generation)
    if (!accepted && activeGeneration.get() == generation) {
        appendStatus(
            "${displayName(session.id)} stopped accepting tracks, so playback here has stopped.",
        )
    }
}
