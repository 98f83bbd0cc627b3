/*
 * Selects the tracks of one album, matching by album id or by trimmed, case-insensitive album
 * name.
 */
package app.renlevo.android.model

object AlbumDetailFactory {
    fun filterTracks(list: List<Track>, albumId: String?, album: String?): List<Track> {
        // A blank or null name becomes null, so it matches no track.
        val albumName = album?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        return list.filter {
            (albumId != null && it.albumId == albumId) ||
                (albumName != null && it.album?.trim()?.lowercase() == albumName)
        }
    }
}
