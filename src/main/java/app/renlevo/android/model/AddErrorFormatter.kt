package app.renlevo.android.model

/**
 * Formats the message shown when adding to some playlists failed, naming the playlists
 * that failed.
 *
 * Returns a single human-readable string suitable for a Toast.
 */
object AddErrorFormatter {

    /**
     * @param failed names of the playlists whose add failed.
     * @param error the underlying error message.
     * @return message in one of three shapes:
     *   - no failures: [error] alone
     *   - one failure: "Couldn't add to <name>: <error>"
     *   - many failures: "Couldn't add to <a>, <b>, …: <error>"
     */
    fun formatError(failed: List<String>, error: String): String {
        // With no names, the error is returned without a prefix.
        if (failed.isEmpty()) return error
        // Every name is listed. For example, ["A", "B"] with "timeout" gives "Couldn't add to A,
        // B: timeout".
        val list = failed.joinToString(", ")
        return "Couldn't add to $list: $error"
    }
}
