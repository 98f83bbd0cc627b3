package app.renlevo.desktop

import app.renlevo.android.model.Track

/**
 * Works the same as StarredTracksLoader and returns the app context's starred tracks for catch-up.
 */
private class StarredTracksLoaderAlt(
    private val appContext: AppContext,
) {
    suspend operator fun invoke(): List<Track> = appContext.starredForCatchUp()
}
