package app.renlevo.desktop.rockbox

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Syncs a player in one go with the selection stored on it: the sync that runs by itself when a
 * player is plugged in with auto-sync on. It refuses a player synced from another server and one
 * without room for what it would add; with read-back the player's plays go to the server first.
 */
class RockboxService(
    private val sink: RockboxPlaylistSink,
    private val client: () -> SubsonicClient?,
    private val server: () -> ServerConfig?,
    private val scrobbles: ScrobbleSubmitter,
) {
    private val mutableState = MutableStateFlow<RockboxSendState?>(null)

    /** The last sync's progress or outcome, for the card on the player's page; null before any. */
    val state: StateFlow<RockboxSendState?> = mutableState

    suspend fun sync(library: MusicLibrary, readBack: Boolean, settings: PlayerSettings) {
        val api = client() ?: return fail("Sign in to your music server to sync.")
        val config = server()
        val stored = library.readSyncConfig()
        stored?.let { RockboxSyncHelper.mismatchReason(it, config?.baseUrl, config?.username, emptyList()) }
            ?.let { return fail("$it Open the player's page to sync it from this server.") }
        if (readBack) {
            mutableState.value = RockboxSendState(TITLE, "Reading plays from the player\u2026")
            scrobbles.syncPlays(library, api)
        }
        mutableState.value = RockboxSendState(TITLE, "Preparing\u2026")
        val selection = stored?.selection ?: RockboxSyncSelection()
        val preview = TrackKeyResolver.preview(api, library, settings, selection)
        val free = runCatching { library.rootDir.usableSpace }.getOrDefault(Long.MAX_VALUE)
        if (preview.summary.addCount > 0 && free < MIN_FREE_BYTES) {
            return fail("The player has no free space. Free up space on it, or select fewer items, then sync again.")
        }
        TrackKeyResolver.sync(
            preview, library, settings, selection, config?.baseUrl, config?.username, null,
            { tracks, paths ->
                sink.submit(
                    RockboxPlaylistRequest(tracks, TITLE, kind = "Sync", destination = SyncTargetFormatter.describe(settings), options = paths),
                    api, library, settings,
                )
            },
            { name, tracks -> sink.sendTracks(name, tracks.map { TrackKeyResolver.keyFor(it, settings) to it }, library) },
            { mutableState.value = it.copy(title = TITLE) },
            sink::itemCount,
        )
    }

    private fun fail(message: String) {
        mutableState.value = RockboxSendState(TITLE, "", isActive = false, error = message)
    }

    companion object {
        private const val TITLE = "Auto-sync"

        /** A sync that adds tracks needs at least this much room on the player. */
        const val MIN_FREE_BYTES = 20_000_000L
    }
}
