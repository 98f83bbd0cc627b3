package app.renlevo.android.model

/**
 * Which of the server's music folders the library screens show: [folders] as the server lists
 * them and [ids], the folders chosen. No choice (an empty [ids]) means all of them.
 */
data class LibraryScope(
    val folders: List<MusicFolder> = emptyList(),
    val ids: List<String> = emptyList(),
) {
    /** Every folder is shown: none was chosen, or all of them were. */
    val isAll: Boolean
        get() = ids.isEmpty() || (folders.isNotEmpty() && folders.all { it.id in ids })

    /** There is nothing to choose between: the server lists fewer than two folders. */
    val isEmpty: Boolean
        get() = folders.size < 2

    /** Whether [id] is ticked; while all folders are shown only "All Libraries" is. */
    fun isSelected(id: String): Boolean = !isAll && id in ids

    /** The folder ids a server request is limited to; empty for all folders. */
    val musicFolderIds: List<String>
        get() = if (isAll) emptyList() else ids

    /**
     * The choice after [id] is ticked or unticked. Unticking the one folder left, or ticking the
     * last one missing, comes back to all folders (an empty list). Ticking a folder while all are
     * shown keeps only that one.
     */
    fun toggle(id: String): List<String> {
        val next = when {
            isAll -> listOf(id)
            id in ids -> ids - id
            else -> ids + id
        }
        return if (next.isEmpty() || folders.isNotEmpty() && folders.all { it.id in next }) emptyList() else next
    }
}
