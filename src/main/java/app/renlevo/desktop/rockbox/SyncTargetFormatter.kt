package app.renlevo.desktop.rockbox

// The encoding a send or sync writes, as a short label ("MP3 192 kbps", "original files").
object SyncTargetFormatter {
    fun describe(settings: PlayerSettings): String =
        if (settings.isOriginal) "original files" else "${settings.format.uppercase()} ${settings.bitrate} kbps"
}
