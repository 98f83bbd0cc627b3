/*
 * Loads loved tracks for catch-up by delegating to the app context's ListenBrainz lookup.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.LovedTrack

private class LovedTracksLoader(
    private val appContext: AppContext,
) {
    suspend operator fun invoke(): List<LovedTrack> =
        appContext.listenBrainzLovedForCatchUp()
}
