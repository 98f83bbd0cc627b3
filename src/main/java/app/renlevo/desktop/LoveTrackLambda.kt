/*
 * Marks a track as loved through the enrichment client and returns the client's Boolean result.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichmentClient

internal class LoveTrackLambda(
    private val client: EnrichmentClient,
) {
    suspend operator fun invoke(title: String, artist: String): Boolean =
        client.loveTrack(title, artist, loved = true)
}
