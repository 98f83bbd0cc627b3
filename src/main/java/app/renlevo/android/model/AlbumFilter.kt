package app.renlevo.android.model

/**
 * Which items count as favourites: the ids the server returned as starred ([ids], null while no
 * starred list is known), with the stars and unstars still waiting to be sent
 * ([starredOverride], by id) laid over them. Without a known list an item's own flag decides.
 */
data class AlbumFilter(
    val ids: Set<String>? = null,
    val starredOverride: Map<String, Boolean> = emptyMap(),
) {
    /** True when the item [id] is a favourite; [starred] is the flag the item came with. */
    fun matches(id: String, starred: Boolean): Boolean = starredOverride[id] ?: ids?.contains(id) ?: starred

    /** The same question as [matches], under the name the track rows ask it. */
    fun accepts(id: String, starred: Boolean): Boolean = matches(id, starred)

    companion object {
        /** No starred list and nothing pending: each item's own flag. */
        val All = AlbumFilter()

        fun default(): AlbumFilter = All

        /** Nothing known yet: each item's own flag, until overrides are added. */
        fun empty(): AlbumFilter = All

        /** The starred list the server returned. */
        fun fromIds(ids: Set<String>): AlbumFilter = AlbumFilter(ids = ids)
    }
}
