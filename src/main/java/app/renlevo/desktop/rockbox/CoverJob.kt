package app.renlevo.desktop.rockbox

import java.io.File

// One album folder on the player that has audio files but no cover image.
data class CoverJob(
    val artist: String,
    val album: String,
    val dir: File,
)
