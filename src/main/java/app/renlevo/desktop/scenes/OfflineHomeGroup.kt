package app.renlevo.desktop.scenes

/**
 * One on-Home offline-library category — a downloaded album or playlist.
 * [trackIds] are the member track ids in their resolved play order.
 */
data class OfflineHomeGroup(
    /** Unique, namespaced id (`<albumId>` / `name:<album>` / `playlist:<id>`). */
    val id: String,
    val title: String,
    val subtitle: String,
    val coverArtId: String?,
    val trackIds: List<String>,
    /** Album id; null for by-name and playlist groups. */
    val albumId: String? = null,
    /** Playlist id; null for album groups. */
    val playlistId: String? = null,
)
