package app.renlevo.desktop

/**
 * Process-wide holder of the current set of item IDs; replaced as a whole.
 */
object ItemIdStore {
    /**
     * Volatile makes a replaced set visible to readers on other threads.
     */
    @Volatile
    private var itemIds: Set<String> = emptySet()

    fun current(): Set<String> = itemIds

    fun replace(ids: Set<String>) {
        itemIds = ids
    }
}
