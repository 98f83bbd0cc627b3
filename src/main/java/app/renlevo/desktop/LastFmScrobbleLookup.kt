package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentClient
import app.renlevo.android.model.ListenerSource
import kotlinx.coroutines.delay

/** Last.fm listener-count lookup for an album, run after a short delay. */
internal class LastFmScrobbleLookup(
    private val enrichmentClient: EnrichmentClient,
    private val artist: String,
    private val album: String,
    private val appContext: AppContext,
) {
    /**
     * A missing or non-positive listener count clears the reading to null
     * rather than keeping the previous one.
     */
    suspend fun runSuspend() {
        // If the coroutine is cancelled during this wait, no request is sent.
        delay(800)
        val stats =
            enrichmentClient.albumInfo(
                artist,
                album,
            )
        val count =
            stats?.listeners()?.takeIf {
                // Zero listeners is treated the same as no data.
                it > 0L
            }
        // A null count clears the reading.
        appContext.listenerReadingFlow().value =
            count?.let { ListenerReading(it, ListenerSource.LASTFM) }
    }
}
