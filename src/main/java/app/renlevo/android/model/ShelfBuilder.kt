package app.renlevo.android.model

import java.util.concurrent.CancellationException

/**
 * Builds the "Because you listened to X" shelf from history: take the
 * most-played [SeedSong] whose artist name resolves, fetch similar tracks
 * through [similarSource], drop duplicates, and return up to [count] of the
 * remainder with the anchor's artist name for the heading.
 *
 * Null historySource/similarSource, empty history, no named anchor, lookup
 * errors and an empty filtered result all yield a hidden section with a
 * SectionBadge. A seed whose name does not resolve falls through to the
 * next-most-played seed.
 */
class ShelfBuilder<C>(
    private val historySource: HistorySource?,
    private val similarSource: SimilarTracksProvider<C>?,
    /** Identity key for dedup against the anchor and within results; null skips the item. */
    private val keySelector: (C) -> String?,
    /** Artist name for a seed song; null = unresolvable, try the next seed. */
    private val nameResolver: suspend (SeedSong) -> String? = { it.artistName?.takeIf(String::isNotBlank) }
) {
    // Any exception other than cancellation, from history, resolver or lookup, hides the section
    // with LOOKUP_FAILED.
    suspend fun buildShelf(count: Int = 20): BecauseYouListenedOutcome<C> = try {
        collectSimilar(count)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a badge.
        throw e
    } catch (e: Exception) {
        failWith(SectionBadge.LOOKUP_FAILED)
    }

    private suspend fun collectSimilar(count: Int): BecauseYouListenedOutcome<C> {
        // A non-positive count could never fill the shelf, so it hides before loading anything.
        if (count <= 0) return failWith(SectionBadge.NO_SIMILAR_IN_LIBRARY)
        val source = historySource ?: return failWith(SectionBadge.NO_HISTORY)
        val similar = similarSource ?: return failWith(SectionBadge.LOOKUP_FAILED)
        val history = source.loadHistory()
        if (history.isEmpty()) return failWith(SectionBadge.NO_HISTORY)

        var anchor: SeedSong? = null
        var anchorArtist: String? = null
        // Keys whose name could not be resolved; later seeds with the same key are skipped.
        val createdNames = HashSet<String>()
        // Most-played first, limited to the top 50 seeds.
        for (seed in history.sortedWith(PlayCountComparator()).take(50)) {
			// Seeds with neither artistId nor artistName share one key, so one failed resolve
			// skips them all.
			val key = seed.artistId ?: seed.artistName ?: ""
			if (key in createdNames) {
				continue
			}

			val name = nameResolver(seed)
            if (name == null) {
                createdNames.add(key)
                continue
            }
            anchor = seed
            anchorArtist = name
            break
        }
        val seed = anchor
        val seedArtistName = anchorArtist
        if (seed == null || seedArtistName == null) {
            return failWith(SectionBadge.NO_ARTIST_NAME)
        }

        val candidates = similar.findSimilar(seed, seedArtistName)
        val anchorId = seed.id
        // The anchor itself never appears among the results.
        val seen = HashSet<String>()
        // Without an id, the anchor is not pre-excluded.
        if (anchorId != null) seen.add(anchorId)
        val items = ArrayList<C>()
        for (candidate in candidates) {
            // Candidates without a key are dropped and do not count toward count.
            val key = keySelector(candidate) ?: continue
            if (seen.add(key)) {
                items.add(candidate)
                // First occurrence wins; e.g. count 20 over 30 unique candidates keeps the first
                // 20 in provider order.
                if (items.size == count) break
            }
        }
        if (items.isEmpty()) return failWith(SectionBadge.NO_SIMILAR_IN_LIBRARY)
        return BecauseYouListenedOutcome(
            shelf = BecauseYouListenedShelf(seed, seedArtistName, items),
            hiddenReason = null
        )
    }

    private fun failWith(reason: SectionBadge) = BecauseYouListenedOutcome<C>(
        shelf = null,
        hiddenReason = reason
    )

    private class PlayCountComparator : Comparator<SeedSong> {
        override fun compare(left: SeedSong, right: SeedSong): Int =
            compareValues(right.playCount, left.playCount)
    }
}
