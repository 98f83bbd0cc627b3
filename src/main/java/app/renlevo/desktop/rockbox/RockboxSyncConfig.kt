package app.renlevo.desktop.rockbox

import kotlinx.serialization.Serializable

/**
 * The sync record kept on the player: the selection, the server and user it was synced from, and
 * the outcome and encoding of the last sync. Written by [SyncConfigStore].
 */
@Serializable
data class RockboxSyncConfig(
    val selection: RockboxSyncSelection = RockboxSyncSelection(),
    val serverURL: String? = null,
    val serverUsername: String? = null,
    /** Epoch milliseconds of the last finished sync. */
    val lastSyncAt: Long? = null,
    val lastSyncAdded: Int? = null,
    val lastSyncRemoved: Int? = null,
    val lastSyncReEncoded: Int? = null,
    /** Tracks the last sync left on the player. */
    val trackCount: Int? = null,
    val format: String? = null,
    val bitrate: Int? = null,
    val artSize: Int? = null,
) {
    companion object {
        fun fromSelection(selection: RockboxSyncSelection): RockboxSyncConfig = RockboxSyncConfig(selection = selection)
    }
}
