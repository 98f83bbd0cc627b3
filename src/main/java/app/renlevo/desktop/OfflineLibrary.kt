package app.renlevo.desktop

import app.renlevo.android.api.SubsonicClient
import app.renlevo.android.model.ByteSizes
import app.renlevo.android.model.OfflineLibraryFrequency
import app.renlevo.android.model.Track
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.DownloadManager
import app.renlevo.desktop.data.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The offline library: the server's whole library kept downloaded ("Keep my library downloaded")
 * on its schedule, or on request: [syncNow] downloads one batch of what is missing, [downloadEverything]
 * goes on batch after batch until everything is here. Both leave
 * [DesktopSettings.offlineLibraryFloorGb] free on the disk; their files are marked auto-cached, so
 * the download manager evicts the oldest of them when the free space drops under the floor
 * ([cacheLimitBytes]). Each run ends with a line in [DesktopSettings.offlineLibraryStatus].
 */
class OfflineLibrary(
    private val scope: CoroutineScope,
    private val downloads: DownloadManager,
    private val client: () -> SubsonicClient?,
    private val settings: SettingsStore,
    private val folderIds: () -> List<String>,
    /** Moves downloads whose ids the server no longer knows to their new ids, before planning. */
    private val relink: suspend (SubsonicClient) -> Int,
    /** Free bytes on the disk of the download folder; null when unknown. */
    private val freeBytes: () -> Long? = { downloads.getAudioRoot()?.let(::usableSpace) },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A run of the offline library: [queued] songs in the batch going now, [downloaded] so far. */
    data class State(
        val running: Boolean = false,
        val everything: Boolean = false,
        val queued: Int = 0,
        val downloaded: Int = 0,
        /** Songs of the library not on this computer, as last counted; null before a run. */
        val missing: Int? = null,
    )

    /** What a run downloads next: [batch], out of [missing] songs not downloaded yet. */
    data class Plan(val batch: List<Track>, val missing: Int, val stoppedForSpace: Boolean)

    private val stateFlow = MutableStateFlow(State())
    val state: StateFlow<State> = stateFlow.asStateFlow()

    private var job: Job? = null
    private var openedRunDone = false

    /** One batch of what is missing, now, whatever the schedule. */
    fun syncNow() = run(everything = false)

    /** Batch after batch until the whole library is here or the free-space floor is reached. */
    fun downloadEverything() = run(everything = true)

    /** Ends the run; songs already downloaded stay. */
    fun stop() {
        job?.cancel()
    }

    /** Checks the schedule every minute and runs the offline library when it is due. */
    fun start() {
        scope.launch {
            while (true) {
                val current = settings.current
                if (client() != null && !current.offlineOnly && job?.isActive != true &&
                    isDue(current.offlineLibraryEnabled, current.offlineLibraryFrequency, current.offlineLibraryLastRunMs, clock(), openedRunDone)
                ) {
                    openedRunDone = true
                    downloadEverything()
                }
                delay(60_000)
            }
        }
    }

    /**
     * The size the download manager keeps its auto-cached files under. With the offline library
     * on, that is what is downloaded now plus the free space above the floor, so the oldest
     * auto-cached files go as soon as the disk has less than the floor free; otherwise the
     * usual cache limit.
     */
    fun cacheLimitBytes(): Long {
        val current = settings.current
        if (!current.offlineLibraryEnabled) return ByteSizes.of(null)
        // Unknown free space: nothing is evicted (a non-positive limit means no limit).
        val free = freeBytes() ?: return 0L
        val indexed = downloads.recordsFlow.value.sumOf { it.sizeBytes }
        return (indexed + free - floorBytes(current)).coerceAtLeast(1L)
    }

    private fun run(everything: Boolean) {
        if (job?.isActive == true) return
        job = scope.launch {
            val api = client()
            if (api == null || settings.current.offlineOnly) {
                finish(if (api == null) "Sign in to download your library." else "Offline mode is on: nothing was downloaded.")
                return@launch
            }
            stateFlow.value = State(running = true, everything = everything)
            try {
                relink(api)
                val library = loadLibrary(api)
                var downloaded = 0
                var plan: Plan
                while (true) {
                    plan = plan(library, { downloads.getFilePath(it) != null }, freeBytes(), floorBytes(settings.current), BATCH_SIZE)
                    stateFlow.value = stateFlow.value.copy(queued = plan.batch.size, missing = plan.missing)
                    if (plan.batch.isEmpty()) break
                    val done = downloads.downloadTracks(plan.batch, "Offline library", autoCached = true)
                    downloaded += done
                    stateFlow.value = stateFlow.value.copy(downloaded = downloaded)
                    // A batch that got nothing would only fail again.
                    if (!everything || done == 0) {
                        plan = plan.copy(missing = plan.missing - done)
                        break
                    }
                }
                finish(summary(downloaded, plan, settings.current.offlineLibraryFloorGb))
            } catch (e: CancellationException) {
                finish("Stopped.")
                throw e
            } catch (e: Exception) {
                finish("Could not download your library: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    private fun finish(status: String) {
        stateFlow.value = stateFlow.value.copy(running = false, queued = 0)
        settings.update { it.copy(offlineLibraryLastRunMs = clock(), offlineLibraryStatus = status) }
    }

    /** Every song of the music folders in use, page by page (search3 with an empty query). */
    private suspend fun loadLibrary(api: SubsonicClient): List<Track> {
        val all = ArrayList<Track>()
        var offset = 0
        while (true) {
            val page = api.search("", artistCount = 0, albumCount = 0, songCount = PAGE_SIZE, songOffset = offset, folderIds = folderIds()).tracks
            all += page
            if (page.size < PAGE_SIZE) break
            offset += PAGE_SIZE
        }
        return all.distinctBy { it.id }
    }

    companion object {
        private const val BATCH_SIZE = 50
        private const val PAGE_SIZE = 500
        private const val GB = 1024L * 1024L * 1024L
        private const val DAY_MS = 24L * 60L * 60L * 1000L

        /** A song's size when the server gives none: its length at 320 kbit/s, or 10 MB. */
        private fun sizeOf(track: Track): Long =
            track.size ?: track.duration?.let { seconds -> seconds * 40_000L } ?: 10_000_000L

        private fun floorBytes(settings: DesktopSettings): Long = settings.offlineLibraryFloorGb.coerceAtLeast(0) * GB

        /**
         * The next batch: the songs of [library] whose files are not [isHere], in library order, at most
         * [batchSize], as long as they fit in [freeBytes] less [floorBytes] (unknown free space
         * sets no bound). The batch stops at the first song that doesn't fit.
         */
        fun plan(library: List<Track>, isHere: (String) -> Boolean, freeBytes: Long?, floorBytes: Long, batchSize: Int): Plan {
            val missing = library.distinctBy { it.id }.filterNot { isHere(it.id) }
            var room = if (freeBytes == null) Long.MAX_VALUE else freeBytes - floorBytes
            val batch = ArrayList<Track>()
            for (track in missing) {
                if (batch.size >= batchSize) break
                val size = sizeOf(track)
                if (size > room) return Plan(batch, missing.size, stoppedForSpace = true)
                batch += track
                room -= size
            }
            return Plan(batch, missing.size, stoppedForSpace = false)
        }

        /**
         * Whether a scheduled run is due: the offline library is on and, by [frequency], this is
         * the first check since the app opened ([ON_OPEN][OfflineLibraryFrequency.ON_OPEN]) or a
         * day or a week has passed since [lastRunMs]; never for a manual schedule.
         */
        fun isDue(enabled: Boolean, frequency: OfflineLibraryFrequency, lastRunMs: Long?, now: Long, openedRunDone: Boolean): Boolean {
            if (!enabled) return false
            return when (frequency) {
                OfflineLibraryFrequency.MANUAL -> false
                OfflineLibraryFrequency.ON_OPEN -> !openedRunDone
                OfflineLibraryFrequency.DAILY -> lastRunMs == null || now - lastRunMs >= DAY_MS
                OfflineLibraryFrequency.WEEKLY -> lastRunMs == null || now - lastRunMs >= 7 * DAY_MS
            }
        }

        /** The line a run leaves in the settings. */
        fun summary(downloaded: Int, plan: Plan, floorGb: Int): String {
            val songs = if (downloaded == 1) "1 song" else "$downloaded songs"
            return when {
                plan.missing <= 0 -> "Your whole library is on this computer."
                plan.stoppedForSpace -> "Downloaded $songs; stopped to keep $floorGb GB free (${plan.missing} to go)."
                else -> "Downloaded $songs; ${plan.missing} to go."
            }
        }

        /** Usable bytes on the disk holding [path] (or its nearest existing folder). */
        fun usableSpace(path: Path): Long? {
            var existing: Path? = path.toAbsolutePath()
            while (existing != null && !Files.exists(existing)) existing = existing.parent
            return existing?.let { runCatching { Files.getFileStore(it).usableSpace }.getOrNull() }
        }
    }
}
