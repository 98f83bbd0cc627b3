/*
 * One scoped track; the planner compares its path with its manifest entry's path.
 */
package app.renlevo.desktop.rockbox

data class RockboxSyncScopeItem(val trackID: String, val path: String)
