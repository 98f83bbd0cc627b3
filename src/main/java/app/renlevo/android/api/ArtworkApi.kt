package app.renlevo.android.api

import app.renlevo.android.model.Track
import kotlinx.coroutines.flow.Flow

/**
 * Covers of single songs on compilations, where the album's cover shows something else: each
 * track's own cover URL, resolved once and then known.
 */
interface ArtworkApi {
    /** The resolved cover URL of [track] while [enabled]; null when off, unresolved or unknown. */
    fun urlFor(track: Track?, enabled: Boolean): String?

    /** Every resolved cover so far, by track id; emits again as each new one resolves. */
    fun urlsFlow(): Flow<Map<String, String>>

    /** Resolves [track]'s cover, unless it is already known. */
    suspend fun fetchCoverUrl(track: Track)
}
