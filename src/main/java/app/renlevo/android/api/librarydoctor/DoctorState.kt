package app.renlevo.android.api.librarydoctor

/** Progress of a Library Doctor run: the stage it is in and how far it got ([done] of [total]). */
data class DoctorState(
    val stage: Stage,
    val done: Int,
    val total: Int,
) {
    enum class Stage {
        /** Listing the songs of the server; [total] is not known yet. */
        READING_SONGS,
        /** Reading the song files in the music folder. */
        CHECKING_SONGS,
        /** Asking the server for the lyrics of songs without an .lrc file. */
        ASKING_SERVER,
        /** Asking lrclib.net for the lyrics the server did not have. */
        ASKING_LRCLIB,
    }
}
