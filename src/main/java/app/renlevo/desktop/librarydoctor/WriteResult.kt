package app.renlevo.desktop.librarydoctor

/** What one tag write did: the values written, the file size before and after, the fields removed. */
data class WriteResult(
    val values: Map<TagField, String>,
    val oldSize: Long,
    val newSize: Long,
    val removedFields: Set<TagField> = emptySet(),
) {
    /** True when nothing needed writing. */
    val isEmpty: Boolean get() = values.isEmpty() && removedFields.isEmpty() && oldSize == newSize

    companion object {
        /** Nothing was written. */
        fun empty(): WriteResult = WriteResult(emptyMap(), 0, 0)
    }
}
