package app.renlevo.desktop.rockbox

import java.io.File

// One artist folder on the Rockbox device.
data class RockboxArtistItem(
	val name: String,
	val folder: File,
	val albumCount: Int,
	val trackCount: Int
)
