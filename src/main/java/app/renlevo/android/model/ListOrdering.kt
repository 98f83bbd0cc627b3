package app.renlevo.android.model

/** Puts items in the order of a list of ids (a playlist's songs, a saved order). */
object ListOrdering {
    /**
     * [items] in the order their ids ([idOf]) take in [ids], each id in any of its forms
     * ([TrackIdSets.aliases]); items whose id [ids] doesn't hold come last. Items at the same
     * place (duplicate ids) are ordered by [tieBreak].
     */
    fun <T> orderByIds(items: List<T>, idOf: (T) -> String, ids: List<String>, tieBreak: Comparator<in T>): List<T> {
        val position = HashMap<String, Int>()
        ids.forEachIndexed { index, id ->
            // The first place of an id wins when a list holds it twice.
            for (form in TrackIdSets.aliases(id)) position.putIfAbsent(form, index)
        }
        fun placeOf(item: T): Int =
            TrackIdSets.aliases(idOf(item)).firstNotNullOfOrNull { position[it] } ?: Int.MAX_VALUE
        return items.sortedWith(compareBy<T> { placeOf(it) }.then(tieBreak))
    }
}
