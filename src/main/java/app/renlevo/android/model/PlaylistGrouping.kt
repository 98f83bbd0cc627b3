package app.renlevo.android.model

/**
 * The sections of the Playlists screen: the pinned playlists first, in the order they were pinned;
 * then the others, and with playlist folders on, those whose name holds the folder separator
 * ("Road/Summer") under their folder, folders by name after the playlists outside any.
 */
object PlaylistGrouping {

    /** One section: its [title] (null for the playlists outside any folder) and its playlists. */
    data class PlaylistGroup(val title: String?, val playlists: List<Playlist>, val pinned: Boolean = false) {
        companion object {
            /** The name a card shows: with [folders] on, the part after the last [separator]. */
            fun label(name: String, folders: Boolean, separator: String): String =
                folderOf(name, folders, separator)?.let { name.substring(it.length + separator.length) } ?: name
        }
    }

    /** The folder of [name]: the part before the last [separator], or null (folders off, none, blank). */
    fun folderOf(name: String, folders: Boolean, separator: String): String? {
        if (!folders || separator.isEmpty()) return null
        val at = name.lastIndexOf(separator)
        if (at <= 0 || at + separator.length >= name.length) return null
        return name.substring(0, at).takeIf { it.isNotBlank() }
    }

    /** [playlists] (already in the chosen order) as the screen's sections; empty sections are left out. */
    fun group(playlists: List<Playlist>, pinnedIds: List<String>, folders: Boolean, separator: String): List<PlaylistGroup> {
        val byId = playlists.associateBy { it.id }
        val pinned = pinnedIds.distinct().mapNotNull { byId[it] }
        val pinnedSet = pinned.map { it.id }.toSet()
        val rest = playlists.filterNot { it.id in pinnedSet }
        val byFolder = rest.groupBy { folderOf(it.name, folders, separator) }
        val loose = byFolder[null].orEmpty()
        val foldered = byFolder.filterKeys { it != null }.toSortedMap(compareBy<String?> { it!!.lowercase() }.thenBy { it })
        return buildList {
            if (pinned.isNotEmpty()) add(PlaylistGroup("Pinned", pinned, pinned = true))
            if (loose.isNotEmpty()) add(PlaylistGroup(null, loose))
            foldered.forEach { (folder, list) -> add(PlaylistGroup(folder, list)) }
        }
    }
}

/** Text checks on playlist comments. */
object CommentNormalizer {
    object TextChecks {
        /** True when [text] shows something: more than spaces, line breaks and invisible marks. */
        fun hasVisibleText(text: String?): Boolean =
            text != null && text.any { !it.isWhitespace() && !it.isISOControl() && Character.getType(it) != Character.FORMAT.toInt() }
    }
}
