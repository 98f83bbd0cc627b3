/*
 * Turns a RockboxApproval into status text and a subtitle for display, returning null for states
 * other than Syncing and Active so callers can hide the line.
 */
package app.renlevo.desktop.rockbox

fun statusText(state: RockboxApproval): String? = when (state) {
    is RockboxApproval.Syncing -> "Syncing..."
    is RockboxApproval.Active -> state.item.takeIf { it.isActive }?.let { it.describe() }
    else -> null
}

/**
 * True exactly when statusText gives a non-null result for an Active state.
 */
fun hasActiveSync(state: RockboxApproval): Boolean =
    state is RockboxApproval.Active && state.item.isActive && state.item.describe() != null

fun subtitle(state: RockboxApproval): String? = when (state) {
    is RockboxApproval.Syncing -> "${state.label} \u00b7 ${state.detail}"
    is RockboxApproval.Active -> state.item.detail?.let { "${state.item.title} \u00b7 $it" }
    else -> null
}
