package app.renlevo.android.model

/**
 * Album-list filter based on the album's song count.
 */
object AlbumFilter2 {
    /** `true` when [album] has 1 or 2 songs. */
    fun isSmallAlbum(album: Album): Boolean {
        // An unknown song count is not treated as small.
        val n = album.songCount ?: return false
        // Zero songs also counts as not small; for example 0 and 3 both give false.
        return n in 1..2
    }

    /** Returns only the albums of [list] that have 1 or 2 songs. */
    fun filterSmallAlbums(list: List<Album>): List<Album> = list.filter { isSmallAlbum(it) }
}
