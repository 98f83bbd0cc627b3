package app.renlevo.android.model

/**
 * What RenleVo is playing, as a command line reports it: the track when there is one, or why
 * nothing can be said.
 */
data class TrackInfo(
    val status: Status,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    /** Why the answer is [Status.UNAVAILABLE]; null otherwise. */
    val message: String? = null,
) {
    /**
     * The playback state, whose [code] is the exit code of a command-line answer. 1 and 2 are left
     * to failures and usage errors.
     */
    enum class Status(val code: Int, val label: String) {
        PLAYING(0, "Playing"),
        PAUSED(3, "Paused"),
        STOPPED(4, "Stopped"),
        /** No running RenleVo could answer, or it can't take the request. */
        UNAVAILABLE(5, "Unavailable"),
    }

    /**
     * One line for a person or a script. For example "Playing: Artist – Title (Album)", "Stopped"
     * when no track is loaded, or the [message] when unavailable.
     */
    fun describe(): String {
        if (status == Status.UNAVAILABLE) return message ?: status.label
        val track = listOfNotNull(
            artist?.takeIf { it.isNotBlank() },
            title?.takeIf { it.isNotBlank() },
        ).joinToString(" – ")
        if (track.isEmpty()) return status.label
        val from = album?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        return "${status.label}: $track$from"
    }
}
