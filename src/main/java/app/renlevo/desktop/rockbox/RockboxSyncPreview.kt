/*
 * Holds a sync plan with its counts, track lookup, playlist track lists, and manifest and scope
 * flags.
 */
package app.renlevo.desktop.rockbox

import app.renlevo.android.model.Track

data class RockboxSyncPreview(
    val summary: RockboxSyncSummary,
    val plan: RockboxSyncPlan,
    val tracksByID: Map<String, Track>,
    val playlistTracks: List<Pair<String, List<Track>>>,
    val manifestCorrupt: Boolean,
    val scopeComplete: Boolean
)
