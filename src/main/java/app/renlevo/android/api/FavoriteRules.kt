package app.renlevo.android.api

/**
 * How a star still waiting to be sent combines with what the server said: the pending change
 * wins; without one the server's answer stands.
 */
object FavoriteRules {

    /**
     * A track's starred state: the [pending] star or unstar when there is one; otherwise, when a
     * starred list was loaded ([hasResults]), whether the track is in it ([inResults]); otherwise
     * the track's own flag ([ownFlag]).
     */
    fun resolve(pending: Boolean?, hasResults: Boolean, inResults: Boolean, ownFlag: Boolean): Boolean =
        pending ?: if (hasResults) inResults else ownFlag

    /** The [pending] star or unstar when there is one, else [base]. */
    fun resolveBasic(pending: Boolean?, base: Boolean): Boolean = pending ?: base

    /**
     * The starred song ids: [resultIds] less the songs unstarred in [pendingStars], plus the songs
     * starred there. Only song entries count; [pendingAlbumStars] holds the album and artist
     * changes, whose songs keep their own state.
     */
    fun mergeIds(
        resultIds: Set<String>,
        pendingStars: List<PendingFavorite>,
        pendingAlbumStars: List<PendingFavorite>,
    ): Set<String> {
        val songs = (pendingStars + pendingAlbumStars).filter { it.kind == FavoriteKind.SONG }
        // The latest change of an id wins when one was queued twice.
        val latest = songs.sortedBy { it.queuedAtMs }.associate { it.itemId to it.starred }
        return (resultIds - latest.filterValues { !it }.keys) + latest.filterValues { it }.keys
    }
}
