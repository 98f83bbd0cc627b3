package app.renlevo.desktop.rockbox

// What one read of the player found: album folders, artist folders, audio files and playlists.
data class LibraryContents(
    val albums: List<RockboxAlbumItem>,
    val artists: List<RockboxArtistItem>,
    val songs: List<FileTarget>,
    val playlists: List<PlaylistEntry>,
)
