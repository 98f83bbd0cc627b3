/*
 * Holds one count for each of the five action categories that a sync plan has.
 */
package app.renlevo.desktop.rockbox

data class RockboxSyncSummary(
    val addCount: Int,
    val reEncodeCount: Int,
    val moveCount: Int,
    val removeCount: Int,
    val skipCount: Int
)
