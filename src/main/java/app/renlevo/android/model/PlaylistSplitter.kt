package app.renlevo.android.model

/**
 * Splits a multi-select add to a playlist into duplicates (track ids already
 * present) and fresh (track ids that can be added).
 *
 * Pure functions on lists; no IO, no service calls.
 */
object PlaylistSplitter {

    data class SplitResult(
        val requested: List<String>,
        val duplicates: List<String>,
        val fresh: List<String>,
    ) {
        /** True when every requested id is already in the playlist. */
        val hasNoFresh: Boolean get() = fresh.isEmpty()
        /** True when at least one requested id is already in the playlist. */
        val hasDuplicates: Boolean get() = duplicates.isNotEmpty()
    }

    /**
     * Compute (duplicates, fresh) split.
     * @param requested track ids the user picked, in original order.
     * @param existing track ids already present in the playlist.
     * @return SplitResult with duplicates and fresh ids, each in requested order.
     */
    fun split(requested: List<String>, existing: List<String>): SplitResult {
        // The hash set keeps membership checks constant-time, so the split stays linear in both
        // list sizes.
        val existingSet = existing.toHashSet()
        // Repeated requested ids are kept per occurrence. For example, requested [a, b, a] with
        // existing [b] gives duplicates [b] and fresh [a, a].
        val dupes = requested.filter { it in existingSet }
        val fresh = requested.filter { it !in existingSet }
        return SplitResult(
            requested = requested,
            duplicates = dupes,
            fresh = fresh,
        )
    }
}
