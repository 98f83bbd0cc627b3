/*
 * Downloads each track that the supplied fetch function returns, one at a time, in list order.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private suspend fun runSuspend(fetch: suspend () -> List<Track>, appState: AppState) {
    // The fetch function runs once, so an empty result downloads nothing.
    for (t in fetch()) appState.downloads().downloadTrack(t)
}
