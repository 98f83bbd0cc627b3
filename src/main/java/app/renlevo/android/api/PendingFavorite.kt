/*
 * Serializable queued star or unstar change for one item.
 */
package app.renlevo.android.api

import kotlinx.serialization.Serializable

@Serializable
data class PendingFavorite(
    val kind: FavoriteKind,
    val itemId: String,
    val starred: Boolean,
    val queuedAtMs: Long,
) {
    /**
     * Has no backing field, so it is not serialized.
     */
    val key: FavoriteKey get() = FavoriteKey(kind, itemId)
}
