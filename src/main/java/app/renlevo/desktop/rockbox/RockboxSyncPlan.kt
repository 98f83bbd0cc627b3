package app.renlevo.desktop.rockbox

/**
 * What a sync will do, before anything is written: tracks to copy, tracks to copy again in the new
 * format (with the path they have now), tracks to move (with their old path), paths to delete and
 * the IDs of tracks left as they are. Paths are relative to the player's music folder.
 */
data class RockboxSyncPlan(
    val toAdd: List<RockboxSyncScopeItem>,
    val toReencode: List<Pair<RockboxSyncScopeItem, String>>,
    val toMove: List<Pair<RockboxSyncScopeItem, String>>,
    val toRemove: List<String>,
    val toSkip: List<String>,
)
