/*
 * Maps an Acknowledgement sort option to an AlbumCategory and exposes a fixed sixty-second cache
 * timeout.
 */
package app.renlevo.desktop

import app.renlevo.android.model.AlbumCategory

object SortMapping {
    private const val cacheTimeoutMs = 60_000L
    fun getCacheTimeoutMs(): Long = cacheTimeoutMs

    /**
     * Options besides the three recency ones fall back to alphabetical by name.
     */
    fun toSortOrder(sortOption: Acknowledgement): AlbumCategory =
        when (sortOption) {
            Acknowledgement.RECENTLY_ADDED -> AlbumCategory.NEWEST
            Acknowledgement.RECENTLY_PLAYED -> AlbumCategory.RECENT
            Acknowledgement.RECENTLY_RELEASED -> AlbumCategory.BY_RELEASE_DATE
            else -> AlbumCategory.ALPHABETICAL_BY_NAME
        }
}
