package app.renlevo.desktop.rockbox

import java.io.File

// A single track on the Rockbox device.
data class FileTarget(
	val artist: String,
	val album: String,
	val title: String,
	val track: Int?,
	val file: File
)
