package app.renlevo.android.api

/** Persistence for pending favorite changes. */
interface PendingFavoriteStore {
    fun getPendingFavorites(): List<PendingFavorite>
    /**
     * Writes take a whole list; this interface has no per-item add or remove.
     */
    fun setPendingFavorites(favorites: List<PendingFavorite>)
}
