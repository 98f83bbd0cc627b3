package app.renlevo.desktop

import app.renlevo.android.api.enrich.LovedTrack

private class LovedTracksLoaderAlt(
    private val appContext: AppContext,
) {
    /**
     * Makes the same call as LovedTracksLoader and returns the list unchanged.
     */
    suspend operator fun invoke(): List<LovedTrack> =
        appContext.listenBrainzLovedForCatchUp()
}
