package app.renlevo.desktop.rockbox

import java.io.File

// One album folder on the Rockbox device.
data class RockboxAlbumItem(
	val artist: String,
	val album: String,
	val folder: File,
	val trackCount: Int
)

/** The line under an album folder's name: its artist and how many audio files it holds. */
val RockboxAlbumItem.subtitle: String
    get() = "$artist · " + if (trackCount == 1) "1 track" else "$trackCount tracks"
