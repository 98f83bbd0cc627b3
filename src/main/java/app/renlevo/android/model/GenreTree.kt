package app.renlevo.android.model

/**
 * The order the Genres page lists genres in; kept as the `genresSort` setting by [name].
 */
enum class GenreCategory(val label: String) {
    NAME("Name"),
    MOST_SONGS("Most songs"),
    MOST_ALBUMS("Most albums");

    /** [genres] in this order; ties and unknown counts fall back to the name. */
    fun sorted(genres: List<Genre>): List<Genre> {
        val byName = Comparator<Genre> { a, b -> NameCollation.compare(a.name, b.name) }
        return when (this) {
            NAME -> genres.sortedWith(byName)
            MOST_SONGS -> genres.sortedWith(compareByDescending<Genre> { it.songCount ?: 0 }.then(byName))
            MOST_ALBUMS -> genres.sortedWith(compareByDescending<Genre> { it.albumCount ?: 0 }.then(byName))
        }
    }

    companion object {
        fun default(): GenreCategory = NAME

        /** The stored `genresSort` value read back; an unknown or missing one gives the default. */
        fun fromKey(key: String?): GenreCategory = entries.firstOrNull { it.name == key } ?: default()
    }
}

/** The two hues of a genre tile's gradient, worked out from its name so a genre keeps its colours. */
object GenreColors {
    fun startHue(name: String): Float = Math.floorMod(name.trim().lowercase().hashCode(), 360).toFloat()

    /** 40° on from [startHue], so the gradient turns a little across the tile. */
    fun endHue(name: String): Float = (startHue(name) + 40f) % 360f
}

/**
 * One row of the genre tree. [id] is the node's path from the top (unique in the tree);
 * [category] is the top-level part that path starts with. A node is a group when no genre has
 * exactly its path as a name: it only gathers the genres under it.
 */
data class GenreTreeNode(
    val id: String,
    val name: String,
    val category: String,
    val genre: Genre?,
    val count: Int,
    val children: List<GenreTreeNode> = emptyList(),
) {
    val isGroup: Boolean get() = genre == null
}

/** Builds the Genres page's tree from the genre names. */
object GenreFilters {
    /** Labels a node with its own part of the name ("Alternative"). */
    const val LITERAL = "literal"

    /**
     * The rows of the Genres page. In tree mode ([tree]) a name is cut at each [separator] into a
     * path ("Rock - Alternative" is Alternative under Rock); genres sharing a first part are
     * gathered under it, in the order they come. Without tree mode, or with a blank separator,
     * each genre is a row of its own. [labelMode] [LITERAL] labels a node with its own part of the
     * name; any other mode labels a node that is a genre with the genre's whole name.
     */
    fun applyFilters(genres: List<Genre>, tree: Boolean, labelMode: String, separator: String): List<GenreTreeNode> {
        if (!tree || separator.isBlank()) {
            return genres.map { GenreTreeNode(it.name, it.name, it.name, it, it.songCount ?: 0) }
        }
        val root = Builder("", "")
        for (genre in genres) {
            val parts = genre.name.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) continue
            var node = root
            parts.forEachIndexed { depth, part ->
                node = node.child(part, parts.take(depth + 1).joinToString(separator))
            }
            // Two spellings of one path keep the first genre.
            if (node.genre == null) node.genre = genre
        }
        return root.children.values.map { it.build(it.path, labelMode) }
    }

    private class Builder(val part: String, val path: String) {
        var genre: Genre? = null
        val children = LinkedHashMap<String, Builder>()

        fun child(part: String, path: String): Builder = children.getOrPut(part) { Builder(part, path) }

        fun build(category: String, labelMode: String): GenreTreeNode {
            val nodes = children.values.map { it.build(category, labelMode) }
            val own = genre
            // A group counts the songs of everything under it; a genre counts its own.
            val count = own?.songCount ?: nodes.sumOf { it.count }
            val label = if (labelMode == LITERAL || own == null) part else own.name
            return GenreTreeNode(path, label, category, own, count, nodes)
        }
    }
}
