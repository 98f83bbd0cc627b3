/*
 * Derives flows from app state and holds collectors that push changes into AppContext or
 * StationNameResolver. Each Flow class wraps an upstream flow and maps every emitted value:
 * download progress to an active flag, settings to a pair of flags, download records to a set of
 * track ids, and player state to its track. Each collector reacts to the values it receives by
 * calling into the context.
 */
package app.renlevo.desktop

import app.renlevo.android.model.StreamInfo
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.DownloadProgress
import app.renlevo.desktop.data.DownloadRecord
import app.renlevo.desktop.player.PlayerState
import app.renlevo.desktop.upnp.StationNameResolver
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadActiveFlow(
    private val upstream: Flow<DownloadProgress?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A non-null progress maps to true and null maps to false; repeated values are not
        // filtered out.
        upstream.collect { value -> collector.emit(value != null) }
    }
}

class DownloadActiveCollector(
    private val context: AppContext,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only false triggers onDownloadsIdle, and each false that arrives calls it again.
        if (!value) context.onDownloadsIdle()
    }
}

class SettingsFlagsFlow(
    private val upstream: Flow<DesktopSettings>,
) : Flow<Pair<Boolean, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Boolean>>) {
        // The first flag is offlineOnly and the second is playback.karaoke.
        upstream.collect { value -> collector.emit(value.offlineOnly to value.playback.karaoke) }
    }
}

class DownloadedTrackIdsFlow(
    private val upstream: Flow<List<DownloadRecord>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Duplicate track ids collapse into one entry, and an empty record list gives an empty
        // set.
        upstream.collect { value -> collector.emit(value.map { it.trackId }.toSet()) }
    }
}

class CurrentTrackFlow(
    private val upstream: Flow<PlayerState>,
) : Flow<Track?> {
    override suspend fun collect(collector: FlowCollector<Track?>) {
        upstream.collect { value -> collector.emit(value.track) }
    }
}

class CurrentTrackCollector(
    private val context: AppContext,
) : FlowCollector<Track?> {
    override suspend fun emit(value: Track?) { context.refreshEnrichment(value) }
}

class PlayerStateCollector(
    private val context: AppContext,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        context.applyPlayerState(value)
    }
}

class DownloadedIdsCollector(
    private val context: AppContext,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // The download refresh is skipped while artistState holds an empty value.
        if (context.artistState.value.isNotEmpty()) context.refreshDownloads2()
    }
}

class RefreshStateCollector(
    private val context: AppContext,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Refreshing is reset to false only when the value is false and isRefreshing holds null.
        if (!value && context.isRefreshing.value == null) context.refreshing.value = false
    }
}

class PlayerSourceCollector(
    private val context: AppContext,
) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        // On every state emission, queuePlayer is stopped before player2 loads the new source.
        context.queuePlayer.stop()
        context.player2.load(value.source)
    }
}

// With a station id present the flag follows the stream info (false when it is missing);
// without one the fallback flag is used.
fun resolveStationFlag(fallback: Boolean, stationId: String?, info: StreamInfo?): Boolean =
    if (stationId != null) info?.isAvailable() ?: false else fallback

object StationFlagCollector : FlowCollector<Boolean> {
    /**
     * Each value is forwarded unchanged to StationNameResolver.setFlag.
     */
    override suspend fun emit(value: Boolean) {
        StationNameResolver.setFlag(value)
    }
}
