package app.renlevo.android.model

/**
 * Which songs, albums or artists show as favourites: [starredIds] when a favourites load named
 * them (null: each item's own starred flag counts), with the stars and unstars made since
 * ([starredOverride], id to starred) on top.
 */
data class AlbumFilter(
    val starredIds: Set<String>? = null,
    val starredOverride: Map<String, Boolean> = emptyMap(),
) {
    /** Whether the item [id], whose own flag is [starred], shows as a favourite. */
    fun matches(id: String, starred: Boolean): Boolean = starredOverride[id] ?: starredIds?.contains(id) ?: starred

    companion object {
        /** Each item's own flag, no changes made. */
        fun default(): AlbumFilter = AlbumFilter()

        /** A favourites load that named nothing. */
        fun empty(): AlbumFilter = AlbumFilter(starredIds = emptySet())

        fun fromIds(ids: Set<String>): AlbumFilter = AlbumFilter(starredIds = ids)
    }
}
