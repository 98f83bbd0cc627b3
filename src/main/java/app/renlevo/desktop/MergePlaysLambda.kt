/*
 * Merges enriched tracks into recorded plays and returns them newest first, dropping duplicates
 * that share a normalized title, artist and minute.
 */
package app.renlevo.desktop

import app.renlevo.android.api.enrich.EnrichedTrack
import app.renlevo.desktop.data.RecordedPlay

internal class MergePlaysLambda {
    suspend fun merge(
        existing: List<RecordedPlay>,
        enriched: List<EnrichedTrack>,
    ): List<RecordedPlay> {
        // When nothing is enriched, the existing list comes back as it is, unsorted.
        if (enriched.isEmpty()) return existing
        // Enriched entries win over existing plays with the same key.
        val byKey = LinkedHashMap<String, RecordedPlay>()
        for (item in enriched) {
            byKey[dedupeKey(item.title, item.artist, item.playedAtMs)] =
                RecordedPlay(
                    playedAtMs = item.playedAtMs,
                    title = item.title,
                    artist = item.artist,
                    album = item.album,
                )
        }
        for (play in existing) {
            byKey.putIfAbsent(
                dedupeKey(play.title, play.artist, play.playedAtMs),
                play,
            )
        }
        return byKey.values.sortedWith(PlayedAtComparator())
    }

    /**
     * Trims and lowercases the title and artist, treats a null artist as empty, and truncates the
     * time to the minute, so plays at 120_000 and 179_999 ms both fall in minute 2 and collide.
     */
    private fun dedupeKey(title: String, artist: String?, playedAtMs: Long): String =
        title.trim().lowercase() + "\u0000" +
            (artist?.trim()?.lowercase().orEmpty()) + "\u0000" +
            (playedAtMs / 60_000L)
}
