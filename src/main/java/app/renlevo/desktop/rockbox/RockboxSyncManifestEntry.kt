package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/** Where a synced track was written on the player (relative to its music folder) and in which format. */
@Serializable
data class RockboxSyncManifestEntry(
    val path: String,
    val format: String,
)
