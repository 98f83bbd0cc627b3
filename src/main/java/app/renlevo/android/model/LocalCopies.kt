package app.renlevo.android.model

/** Local files of the song playing: the stream itself when it is a file, or a complete copy of it. */
object LocalCopies {
    /**
     * The local file a crossfade can play the song's tail from: the stream when it is a local
     * file, else the complete copy when it is of [trackId]; null when there is none.
     */
    fun mixSource(
        streamUrl: String?,
        trackId: String,
        copyPath: String?,
        copyTrackId: String?,
        isLocalFile: (String) -> Boolean,
    ): String? = when {
        streamUrl != null && isLocalFile(streamUrl) -> streamUrl
        copyPath != null && copyTrackId == trackId && isLocalFile(copyPath) -> copyPath
        else -> null
    }

    /** True while the crossfade reads [path]. */
    fun isInUse(path: String, mixFileInUse: String?): Boolean = path == mixFileInUse

    /** A copy may go once it is not the song's current copy. */
    fun isDisposable(path: String, currentCopyPath: String?): Boolean = path != currentCopyPath
}
