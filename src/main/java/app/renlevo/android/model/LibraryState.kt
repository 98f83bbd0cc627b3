package app.renlevo.android.model

/**
 * Which of the server's music folders the app covers: [ids] is the chosen subset, empty for all
 * of them ("All Libraries"). Browsing and search send [ids] as their `musicFolderId`s.
 */
data class LibraryState(
    val folders: List<MusicFolder> = emptyList(),
    val ids: List<String> = emptyList(),
) {
    val isAll: Boolean get() = ids.isEmpty()

    /** True for a folder chosen on its own; under All Libraries no single folder is. */
    fun isSelected(id: String): Boolean = id in ids

    /**
     * The choice after a press on folder [id]: it joins or leaves the subset. A subset left empty,
     * or one holding every folder, becomes All Libraries.
     */
    fun toggled(id: String): List<String> {
        val next = if (id in ids) ids - id else ids + id
        val every = folders.isNotEmpty() && folders.all { it.id in next }
        return if (every) emptyList() else next
    }

    companion object {
        /**
         * The saved choice [selected] against the server's [folders]: ids the server no longer
         * lists (another server's, a removed folder) are dropped. Until the folders are known the
         * saved choice stands as it is.
         */
        fun of(folders: List<MusicFolder>, selected: List<String>): LibraryState {
            val ids = if (folders.isEmpty()) selected else selected.filter { id -> folders.any { it.id == id } }
            return LibraryState(folders, ids)
        }
    }
}
