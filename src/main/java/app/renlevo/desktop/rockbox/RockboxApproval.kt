package app.renlevo.desktop.rockbox

/** What the player is busy with, for its row in the sidebar. */
sealed class RockboxApproval {
    /** Nothing is being written to the player. */
    data object Idle : RockboxApproval()

    /** A whole sync runs: [label] names it, [detail] says how far it got. */
    data class Syncing(val label: String, val detail: String) : RockboxApproval()

    /** Tracks sent from a menu or by drag are being written. */
    data class Active(val item: RockboxSendState) : RockboxApproval()
}
