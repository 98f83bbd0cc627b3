package app.renlevo.desktop.rockbox

/**
 * How tracks are written to the player: the format the server transcodes to ("mp3", "aac", "ogg",
 * "opus", or "raw" for the original file) with its file extension and bitrate (kbps), the cover
 * size in pixels, whether files already there are written again, how many tracks are copied at
 * once, and the folder layout (with its template for [RockboxFolderLayout.TEMPLATE]).
 */
data class PlayerSettings(
    val format: String,
    val ext: String,
    val bitrate: Int,
    val artSize: Int,
    val overwriteDuplicates: Boolean,
    val tracksAtOnce: Int,
    val folderLayout: RockboxFolderLayout,
    val folderTemplate: String,
) {
    /** True when tracks are copied as the server holds them, without transcoding. */
    val isOriginal: Boolean get() = format == "raw"
}
