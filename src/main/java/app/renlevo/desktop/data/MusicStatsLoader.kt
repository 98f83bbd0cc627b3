/*
 * Samples the library through the client and reports what share of random tracks have cover art
 * and lyrics and what share of sampled artists have an image. Failed fetches become empty lists,
 * and the per-item lookups run concurrently inside one coroutine scope before the ratios are
 * combined.
 */
package app.renlevo.desktop.data

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Track
import kotlin.math.max
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Amostra a biblioteca e calcula as percentagens de capas, letras e imagens de artistas.
object MusicStatsLoader {
    suspend fun loadStats(client: SubsonicClient, minTimeoutMs: Long, sampleSize: Int = 20): LibraryStats =
        coroutineScope {
            val tracks: List<Track> = runCatching { client.getRandomSongs2(sampleSize) }.getOrNull() ?: emptyList()
            val artists: List<Artist> = runCatching { client.listDistinctArtists() }.getOrNull() ?: emptyList()
            // Half the sample size, but never below one artist: sampleSize 20 takes 10, and
            // sampleSize 1 still takes 1.
            val artistSample: List<Artist> = artists.shuffled().take(max(1, sampleSize / 2))

            // The larger of the two sample counts, not their sum: 20 tracks and 10 artists give
            // 20.
            val totalItems = max(tracks.size, artistSample.size)
            if (totalItems == 0) return@coroutineScope LibraryStats.empty()

            // Faixas com capa
            val coverPercent = if (tracks.isEmpty()) {
                0.0
            } else {
                val withCover = tracks.count { !it.coverArtId.isNullOrEmpty() }
                withCover.toDouble() / tracks.size.toDouble()
            }

            // Faixas com letra
            val trackChecks = tracks.map { t ->
                async { runCatching { client.getLyrics2(t.id) }.getOrNull()?.lines?.isNotEmpty()==true }
            }.awaitAll()
            // A failed or empty lyrics lookup counts as a track without lyrics.
            val lyricsPercent = if (tracks.isEmpty()) 0.0 else trackChecks.count { it }.toDouble() / tracks.size.toDouble()

            // Artistas com imagem
            val artistChecks = artistSample.map { a ->
                async { runCatching { client.getArtistInfo(a.id) }.getOrNull()?.imageUrl?.isNotBlank()==true }
            }.awaitAll()
            val artistPercent = if (artistSample.isEmpty()) 0.0 else artistChecks.count { it }.toDouble() / artistSample.size.toDouble()

            // The fields are passed by position, so this order must match the LibraryStats
            // constructor.
            LibraryStats(
                artistPercent,
                lyricsPercent,
                coverPercent,
                minTimeoutMs,
                totalItems
            )
        }
}
