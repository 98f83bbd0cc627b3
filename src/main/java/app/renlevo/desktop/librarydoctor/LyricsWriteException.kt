package app.renlevo.desktop.librarydoctor

/**
 * Why a sibling `.lrc` next to an audio file could not be created.
 *
 * Messages are user-facing sentences.
 */
sealed class LyricsWriteException(message: String) : Exception(message) {
    /**
     * Thrown when the sibling `.lrc` path exists or a case-variant name is already there.
     */
    object AlreadyExistsException : LyricsWriteException(
        "An .lrc file is already next to this song, so nothing was written.",
    )

    /**
     * Thrown when the target is the audio itself, or is not its same-folder `.lrc`.
     */
    object NotLyricsFileException : LyricsWriteException(
        "This is not a lyrics file next to the song, so nothing was written.",
    )
}
