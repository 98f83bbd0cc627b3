package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.api.SubsonicClient
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.rockbox.MusicLibrary
import app.renlevo.desktop.rockbox.PlayerSettings
import app.renlevo.desktop.rockbox.RockboxPlaylistSink
import app.renlevo.desktop.rockbox.RockboxSendState
import app.renlevo.desktop.rockbox.RockboxSyncConfig
import app.renlevo.desktop.rockbox.RockboxSyncPreview
import app.renlevo.desktop.rockbox.RockboxSyncSelection
import app.renlevo.desktop.rockbox.SyncConfigStore
import app.renlevo.desktop.rockbox.TrackKeyResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object RockboxMapper {
    private fun startSync(
        client: SubsonicClient?,
        scope: CoroutineScope,
        state: MutableState<RockboxSyncPreview?>,
        library: MusicLibrary,
        pendingState: MutableState<String?>,
        onResult: (RockboxSendState?) -> Unit,
        sink: RockboxPlaylistSink,
        rootPath: String?,
        libraryPath: String?,
        playlistName: String,
        settings: DesktopSettings,
        selectionState: MutableState<RockboxSyncSelection>,
        sendState: MutableState<RockboxSendState?>,
        preview: RockboxSyncPreview
    ) {
        // The active entry is cleared before the client check, so it is reset even when no sync
        // starts.
        setActiveEntry(state, null)
        // Without a client the sync is skipped with no message shown.
        if (client == null) return

        // If the free space cannot be read, Long.MAX_VALUE makes the check below pass, so the sync
        // still runs.
        val reFreePlayer = runCatching { library.rootDir.usableSpace }.getOrDefault(Long.MAX_VALUE)
        // Only a plan that adds items is checked, so a sync that only removes items still runs on
        // a full player.
        val addCount = preview.summary.addCount
        // Refuse to start when items would be copied but the player is almost full.
        if (addCount > 0 && reFreePlayer < 20_000_000L) {
            setPendingPath(pendingState, "The player has no free space. Free up space on it, or select fewer items, then sync again.")
            return
        }

        scope.launch {
            try {
                // The selection is read inside the coroutine, so it is the one current when the
                // job runs, not when it was queued.
                val freshSel = getSyncSelection(selectionState)
                val device = fromSettings(settings)
                performSync(
                    preview = preview,
                    library = library,
                    client = client,
                    sink = sink,
                    selection = freshSel,
                    rockboxRoot = rootPath,
                    libraryRoot = libraryPath,
                    playlistName = playlistName,
                    settings = device,
                    reportProgress = { state ->
                        setResult(sendState, state)
                        onResult(state)
                    }
                )
            } catch (e: Throwable) {
                System.err.println("[RenleVo] Rockbox sync failed: $e")
                e.printStackTrace()
                val msg = e.message ?: ""
                // A message containing "No space" (any case) gets the player-full text; any other
                // error shows its message, or the exception itself when there is none.
                setInputText(pendingState, if (msg.contains("No space", ignoreCase = true)) {
                    "The player is full. Free up space on it, or select fewer items."
                } else "Sync could not finish: ${e.message ?: e}")
            }
            // This runs after success and after any caught Throwable, so the send state is always
            // reset and listeners get null.
            setResult(sendState, null)
            onResult(null)
        }
    }

    private fun saveSelection(
        scope: CoroutineScope,
        state: MutableState<RockboxSyncSelection>,
        library: MusicLibrary,
        next: RockboxSyncSelection
    ) {
        // The in-memory selection changes at once; the disk write follows on the IO dispatcher.
        setSelection(state, next)
        // Persist the new selection, keeping the stored server and last-sync details.
        scope.launch(Dispatchers.IO) {
            // With no stored config, every carried-over field below becomes null.
            val cfg = SyncConfigStore.load(SyncConfigStore.configFile(library))
            SyncConfigStore.save(
                RockboxSyncConfig.fromSelection(next).copy(
                    serverURL = cfg?.serverURL,
                    serverUsername = cfg?.serverUsername,
                    lastSyncAt = cfg?.lastSyncAt,
                    lastSyncAdded = cfg?.lastSyncAdded,
                    lastSyncRemoved = cfg?.lastSyncRemoved,
                    lastSyncReEncoded = cfg?.lastSyncReEncoded,
                    trackCount = cfg?.trackCount,
                    format = cfg?.format,
                    bitrate = cfg?.bitrate,
                    artSize = cfg?.artSize,
                ),
                SyncConfigStore.configFile(library)
            )
        }
    }

}
