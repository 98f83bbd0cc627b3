/*
 * One track count plus byte totals for downloads, kept data and artwork.
 */
package app.renlevo.desktop.scenes

data class StorageReadout(
    val downloadedTracks: Int,
    val downloadedBytes: Long,
    val keptBytes: Long,
    val artworkBytes: Long,
)
