package app.renlevo.android.model

/** The columns of the songs table, in their order on screen. */
enum class SongColumn(val label: String) {
    TITLE("Title"),
    ARTIST("Artist"),
    ALBUM("Album"),
    DURATION("Duration"),
}

/** The songs table sorted by [column], ascending or not; no SortState is the server's order. */
data class SortState(val column: SongColumn, val ascending: Boolean = true) {
    companion object {
        /**
         * The sort after a click on [column]'s header: another column sorts ascending, a click on
         * the ascending column turns it descending, and one on the descending column goes back to
         * the server's order (null).
         */
        fun next(current: SortState?, column: SongColumn): SortState? = when {
            current == null || current.column != column -> SortState(column, ascending = true)
            current.ascending -> SortState(column, ascending = false)
            else -> null
        }

        /**
         * [songs] in [state]'s order. Text sorts ignore case; ties keep an album's running order
         * (disc, then track number). Songs without the sorted value (no artist, no duration) go
         * last either way. Null leaves the list as it came.
         */
        fun applySort(state: SortState?, songs: List<Track>): List<Track> {
            if (state == null) return songs
            val running = compareBy<Track>({ it.discNumber ?: 0 }, { it.trackNumber ?: 0 })
            val key: (Track) -> Comparable<*>? = when (state.column) {
                SongColumn.TITLE -> { t -> t.title.lowercase() }
                SongColumn.ARTIST -> { t -> t.artist?.lowercase() }
                SongColumn.ALBUM -> { t -> t.album?.lowercase() }
                SongColumn.DURATION -> { t -> t.duration }
            }
            val byKey = Comparator<Track> { a, b -> compareValues(key(a), key(b)) }
            val directed = if (state.ascending) byKey else byKey.reversed()
            val (known, unknown) = songs.partition { key(it) != null }
            val secondary = when (state.column) {
                SongColumn.ARTIST -> compareBy<Track> { it.album?.lowercase() }.then(running)
                SongColumn.ALBUM -> running
                else -> compareBy { it.artist?.lowercase() }
            }
            return known.sortedWith(directed.then(secondary)) + unknown
        }
    }
}
