/*
 * Sorts each scoped track into add, re-encode, move or skip by looking up its manifest entry by
 * track ID, then optionally lists manifest entries that fall outside the scope for removal.
 */
package app.renlevo.desktop.rockbox

internal object RockboxSyncPlanner {
    fun buildPlan(
        scopeItems: List<RockboxSyncScopeItem>,
        format: String,
        manifestEntries: Map<String, RockboxSyncManifestEntry>,
        manifestPaths: Set<String>,
        mirrorDeletes: Boolean
    ): RockboxSyncPlan {
        val toAdd = mutableListOf<RockboxSyncScopeItem>()
        val toReencode = mutableListOf<Pair<RockboxSyncScopeItem, String>>()
        val toMove = mutableListOf<Pair<RockboxSyncScopeItem, String>>()
        val toSkip = mutableListOf<String>()
        // Used after the loop to find manifest entries whose track is no longer in scope.
        val scopeTrackIDs = scopeItems.mapTo(HashSet()) { it.trackID }

        for (item in scopeItems) {
            val entry = manifestEntries[item.trackID]
            if (entry == null) {
                toAdd.add(item)
                continue
            }

            // A format mismatch takes priority over every path check, so the item is re-encoded
            // even if its old file is missing.
            if (entry.format != format) {
                toReencode.add(item to entry.path)
                continue
            }

            if (entry.path in manifestPaths) {
                // Same path means skip; otherwise toMove pairs the item with its old manifest
                // path.
                if (entry.path == item.path) {
                    toSkip.add(item.trackID)
                } else {
                    toMove.add(item to entry.path)
                }
            } else {
                // Manifest has the entry but device file is gone — treat as new
                toAdd.add(item)
            }
        }

        val toRemove = if (mirrorDeletes) {
            // For example, a manifest holding a and b with scope {a} removes only b's path; the
            // result is sorted.
            manifestEntries.filterKeys { it !in scopeTrackIDs }.values.map { it.path }.sorted()
        } else {
            emptyList()
        }

        return RockboxSyncPlan(
            toAdd = toAdd,
            toReencode = toReencode,
            toMove = toMove,
            toRemove = toRemove,
            toSkip = toSkip
        )
    }
}
