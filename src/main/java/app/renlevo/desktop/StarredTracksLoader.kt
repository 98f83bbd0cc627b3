/*
 * Loads starred tracks for catch-up by delegating to the app context.
 */
package app.renlevo.desktop

import app.renlevo.android.model.Track

private class StarredTracksLoader(
    private val appContext: AppContext,
) {
    suspend operator fun invoke(): List<Track> = appContext.starredForCatchUp()
}
