package app.renlevo.android.model

/**
 * Produces the user's listening history as [SeedSong]s — the seeds the
 * "because you listened to X" shelf is built from.
 */
interface HistorySource {
    /**
     * Any order is accepted; the builder sorts by play count itself.
     */
    suspend fun loadHistory(): List<SeedSong>
}
