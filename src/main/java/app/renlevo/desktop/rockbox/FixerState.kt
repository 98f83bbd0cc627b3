package app.renlevo.desktop.rockbox

/**
 * Progress, then result, of one job run on the player (cover art, tags, scrobbles): [processed] of
 * [total] items so far, the item being worked on, and once [done] the [summary] to show.
 */
data class FixerState(
    val total: Int = 0,
    val processed: Int = 0,
    val done: Boolean = false,
    val currentItem: String = "",
    val summary: String = "",
    /** One line per item that could not be handled. */
    val problems: List<String> = emptyList(),
    /** How many items the job changed. */
    val textFixed: Int = 0,
)
