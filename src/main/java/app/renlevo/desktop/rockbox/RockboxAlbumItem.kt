package app.renlevo.desktop.rockbox

import java.io.File

// One album folder on the Rockbox device.
data class RockboxAlbumItem(
	val artist: String,
	val album: String,
	val folder: File,
	val trackCount: Int
)
