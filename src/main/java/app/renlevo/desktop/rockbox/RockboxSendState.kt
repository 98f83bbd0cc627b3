package app.renlevo.desktop.rockbox

/**
 * Where one send to the player stands (a sync, an album or playlist sent from a menu, the
 * auto-sync on connect): what is being sent, one line of progress or outcome, and while
 * [isActive] how far it got ([detail], e.g. "12/40") and how many files still wait ([queued]).
 * [error] says why it stopped, when it did.
 */
data class RockboxSendState(
    val title: String,
    val status: String,
    val isActive: Boolean = true,
    val detail: String? = null,
    val queued: Int = 0,
    val error: String? = null,
) {
    /** The line to show for this send; null when there is nothing to say. */
    fun describe(): String? = error ?: status.takeIf { it.isNotBlank() }
}
