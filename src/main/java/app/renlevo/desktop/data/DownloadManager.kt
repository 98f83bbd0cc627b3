package app.renlevo.desktop.data

import app.renlevo.android.api.HttpFetcher
import app.renlevo.android.model.AlbumMatcher
import app.renlevo.android.model.ByteSizes
import app.renlevo.android.model.DownloadVerifier
import app.renlevo.android.model.LyricsLookup
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.Track
import app.renlevo.android.model.TrackIdSets
import app.renlevo.android.model.TrackListHelper
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plain-file downloads: audio files in the download folder plus a JSON index
 * in [directory]. The in-memory records list mirrors the index and every
 * mutation rewrites the file.
 */
class DownloadManager(
    private val okHttp: OkHttpClient,
    /** Runs [start] and keeps [entries] current. */
    private val scope: CoroutineScope,
    private val directory: Path = DataDirectories.dataDir().resolve("downloads"),
    private val serverKeyProvider: () -> String? = { null },
    private val downloadUrlFor: (Track) -> String?,
    private val concurrency: () -> Int = { 1 },
    /** Cache cap in bytes for auto-cached downloads; non-positive means unlimited. */
    private val cacheLimitBytes: () -> Long = { 0L },
    private val lyricsFor: (suspend (Track) -> Lyrics?)? = null,
    private val requestedTierFor: (Track) -> String? = { null },
    /** Current download folder. When absent, the internal [directory] is
     *  used. The provider may return null — the configured folder isn't
     *  mounted — and then downloading is disabled. */
    private val audioRootProvider: (() -> Path?)? = null,
    /** When true, never write audio, even if the folder is still mounted. */
    private val writesPaused: () -> Boolean = { false },
    /** Fetches the artwork for a finished download; failures are ignored. */
    private val coversFor: (suspend (Track) -> Unit)? = null,
) {
    // Index entries with extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    private val records = MutableStateFlow<List<DownloadRecord>>(emptyList())
    val recordsFlow: StateFlow<List<DownloadRecord>> = records.asStateFlow()

    /** The index keyed by track id. */
    val entries: StateFlow<Map<String, DownloadRecord>> =
        records.map { list -> list.associateBy { it.trackId } }.stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Pauses new downloads; in-flight ones finish. */
    private val pausedState = MutableStateFlow(false)
    val pausedFlow: StateFlow<Boolean> = pausedState.asStateFlow()

    /** Track ids currently being fetched (across all batches). */
    private val inProgressIds = MutableStateFlow<Set<String>>(emptySet())
    val inProgressIdsFlow: StateFlow<Set<String>> = inProgressIds.asStateFlow()

    /** Titles of tracks currently being fetched (id -> title) — drives the
     *  concurrent-downloads strip. */
    private val titlesInFlight = MutableStateFlow<Map<String, String>>(emptyMap())
    val titlesInFlightFlow: StateFlow<Map<String, String>> = titlesInFlight.asStateFlow()

    /** Downloads registered but not yet started (id -> title), drained as
     *  each download begins. */
    private val pendingTitles = MutableStateFlow<Map<String, String>>(emptyMap())
    val pendingTitlesFlow: StateFlow<Map<String, String>> = pendingTitles.asStateFlow()

    /** Download throughput in bytes per second — smoothed over all parallel
     *  downloads, so it reads as a steady speed rather than per-chunk bursts.
     *  0 when nothing is downloading. */
    private val speedBps = MutableStateFlow(0L)
    val speedBpsFlow: StateFlow<Long> = speedBps.asStateFlow()

    // Sliding-window speed sampling (guarded by [lock]).
    @Volatile private var windowStartMillis = 0L
    @Volatile private var windowBytes = 0L
    private val lock = Any()

    // Semaphore sized to the concurrency setting; replaced when it changes
    // (only while idle, so no permits are in use).
    private var slots = Semaphore(1)
    private var slotCount = 1
    private val slotsMutex = Mutex()

    private val loadError = MutableStateFlow<String?>(null)
    val loadErrorFlow: StateFlow<String?> = loadError.asStateFlow()

    private val loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    private val progressState = MutableStateFlow<DownloadProgress?>(null)
    val progressFlow: StateFlow<DownloadProgress?> = progressState.asStateFlow()

    val history = DownloadHistory()

    private val batchesState = MutableStateFlow<List<DownloadItem>>(emptyList())
    val batchesFlow: StateFlow<List<DownloadItem>> = batchesState.asStateFlow()

    /** Queued batch id -> its tracks that haven't started yet. */
    private val batchTracks = LinkedHashMap<String, MutableSet<String>>()

    /** Tracks of removed batches; they are skipped when their turn comes. */
    @Volatile private var cancelledIds: Set<String> = emptySet()
    // Only changed inside @Synchronized methods.
    private var activeBatches = 0

    /** Set by [reset]: downloads still waiting for a slot give up. */
    @Volatile private var shutdown = false

    /** The folder files are fetched into: the provided folder, or the
     *  internal default when no provider is configured. Null — the
     *  configured folder isn't mounted, so writes are refused outright. */
    fun getAudioRoot(): Path? = if (audioRootProvider == null) directory else audioRootProvider.invoke()

    /** Whether a download target exists (a folder is chosen and mounted). */
    fun isAvailable(): Boolean = getAudioRoot() != null

    /** Whether audio may be written right now: the folder is available AND
     *  writes aren't paused. Downloads, deletion and eviction check this. */
    private fun canWriteNow(): Boolean = isAvailable() && !writesPaused()

    /** True when nothing is downloading, waiting or queued, and writes
     *  aren't paused. */
    fun isIdle(): Boolean = inProgressIds.value.isEmpty() &&
        pendingTitles.value.isEmpty() && progressState.value == null &&
        batchesState.value.isEmpty() && !writesPaused()

    /** Every download file name in the index. */
    fun getFileNames(): List<String> = records.value.map { it.fileName }

    private fun indexPath(): Path = directory.resolve(INDEX_FILE)

    fun pause() { pausedState.value = true }
    fun resume() { pausedState.value = false }
    fun clearPause() { pausedState.value = false }

    /** Records a chunk of downloaded bytes and refreshes the smoothed speed —
     *  safe to call from any coroutine. */
    private fun recordBytes(bytes: Long) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            if (windowStartMillis == 0L) windowStartMillis = now
            windowBytes += bytes
            val elapsed = now - windowStartMillis
            // The speed only changes once at least 500 ms of bytes have built up, however small
            // each chunk is.
            if (elapsed >= 500L) {
                // Bytes per second over the window just closed. For example, 1,000,000 bytes over
                // 500 ms gives 2,000,000 B/s.
                val instant = windowBytes * 1000 / elapsed
                val prev = speedBps.value
                // Blends 3/5 of the previous speed with 2/5 of the new sample. With a previous
                // 1,000,000 and a sample of 2,000,000 this gives 1,400,000, so short bursts barely
                // move the reading. The first sample after a reset is taken as it is.
                speedBps.value = if (prev == 0L) instant else (prev * 3 + instant * 2) / 5
                windowStartMillis = now
                windowBytes = 0L
            }
        }
    }

    private suspend fun acquireSlots(): Semaphore {
        return slotsMutex.withLock {
            // A provider that throws is passed on as null, and ByteSizes clamps both cases to a
            // usable count.
            val wanted = ByteSizes.downloadSlots(runCatching { concurrency() }.getOrNull())
            // The semaphore is only swapped when nothing is in progress, so no held permit is
            // lost. A download already waiting keeps the semaphore it got, even after a swap.
            if (wanted != slotCount && inProgressIds.value.isEmpty()) {
                slots = Semaphore(wanted)
                slotCount = wanted
            }
            slots
        }
    }

    /** Loads the index in the background; the hub calls this once at startup. */
    fun start() {
        scope.launch { loadIndex() }
    }

    /** Loads the index from disk into [recordsFlow]. */
    suspend fun loadIndex() {
        withContext(Dispatchers.IO) {
            loading.value = true
            runCatching { readRecords() }
                .onSuccess {
                    records.value = it
                    loadError.value = null
                }
                .onFailure { loadError.value = it.message ?: "Could not read your downloads." }
            loading.value = false
        }
    }

    private fun findRecord(trackId: String, visibleOnly: Boolean): DownloadRecord? {
        fun exact(id: String): DownloadRecord? =
            records.value.firstOrNull { it.trackId == id && (!visibleOnly || visible(it)) }

        exact(trackId)?.let { return it }
        // Then any known alias of [trackId].
        for (alias in TrackIdSets.aliases(trackId).drop(1)) {
            exact(alias)?.let { return it }
        }
        // Finally the best id match among the candidate records.
        val candidates = records.value.filter { !visibleOnly || visible(it) }
        // With no best match among the candidates, there is no record.
        val matchedId = TrackIdSets.bestMatch(trackId, candidates.map { it.trackId }) ?: return null
        return candidates.firstOrNull { it.trackId == matchedId }
    }

    /** Matches this server's downloads against [tracks] of the same albums
     *  and moves every matched record to the track's current id. Rewrites
     *  the index. Returns the number of matches. */
    @Synchronized
    fun relinkDownloads(tracks: List<Track>): Int {
        if (tracks.isEmpty()) return 0
        val visibleRecords = records.value.filter { visible(it) }
        if (visibleRecords.isEmpty()) return 0
        val albums = tracks.mapNotNullTo(HashSet()) { track -> track.album?.let { AlbumMatcher.normalize(it) } }
        // A record with no album is compared as an empty album name.
        val sameAlbum = visibleRecords.filter { albums.contains(AlbumMatcher.normalize(it.album ?: "")) }
        if (sameAlbum.isEmpty()) return 0
        val matches = AlbumMatcher.match(
            tracks.map { AlbumMatcher.AlbumTrack.of(it) },
            sameAlbum.map {
                AlbumMatcher.AlbumTrack(
                    it.trackId,
                    it.title,
                    it.album ?: "",
                    it.artist ?: "",
                    it.albumArtist,
                    it.trackNumber,
                    it.discNumber,
                    it.duration,
                )
            },
        )
        if (matches.isEmpty()) return 0
        val tracksById = tracks.associateBy { it.id }
        val newIds = matches.associate { it.downloadedId to it.trackId }
        val relinked = records.value.map { record ->
            val newId = newIds[record.trackId] ?: return@map record
            // Another server's record keeps its id even when its id matched.
            if (!visible(record)) return@map record
            // The new id must belong to one of the given tracks.
            val track = tracksById[newId] ?: return@map record
            System.err.println("[rekey] ${record.trackId} -> $newId (${record.album ?: ""} / ${record.title})")
            // A null id on the track keeps the stored id.
            record.copy(
                trackId = newId,
                albumId = track.albumId ?: record.albumId,
                artistId = track.artistId ?: record.artistId,
                coverArtId = track.coverArtId ?: record.coverArtId,
                albumArtistId = track.albumArtistId ?: record.albumArtistId,
            )
        }
        saveRecords(relinked)
        // This counts matches, which can include records left unchanged above.
        return matches.size
    }

    fun isDownloaded(trackId: String): Boolean =
        // A selected-but-unmounted folder reads as "nothing downloaded".
        isAvailable() && findRecord(trackId, visibleOnly = false) != null

    /** The rendition the user chose for this download. */
    fun getRequestedTier(trackId: String): String? =
        findRecord(trackId, visibleOnly = true)?.requestedTier

    fun getFilePath(trackId: String): Path? {
        val record = findRecord(trackId, visibleOnly = true) ?: return null
        val path = getAudioRoot()?.resolve(record.fileName) ?: return null
        // A zero-byte or missing file reads as not downloaded.
        return if (Files.exists(path) && Files.size(path) > 0) path else null
    }

    /** Whether [record] belongs to the active server: downloads from another
     *  server are invisible; untagged records are visible everywhere. */
    fun visible(record: DownloadRecord): Boolean {
        // With no active server key, every record is visible.
        val active = serverKeyProvider() ?: return true
        return record.serverKey == null || record.serverKey == active
    }

    /** Tags every record without a server key with the active server's key
     *  and persists the index. Does nothing unless [persist]. */
    suspend fun adoptServerKey(persist: Boolean) {
        if (!persist) return
        val key = serverKeyProvider() ?: return
        val current = records.value
        // Skips the rewrite when there is nothing to tag.
        if (current.none { it.serverKey == null }) return
        val updated = current.map {
            if (it.serverKey != null) it else it.copy(serverKey = key)
        }
        saveRecords(updated)
    }

    /** Downloads [tracks] as one batch named [title] (by default, after its album or its size);
     *  [autoCached] marks the files as the offline library's, evicted first when space runs low. */
    suspend fun downloadTracks(tracks: List<Track>, title: String? = null, autoCached: Boolean = false): Int = coroutineScope {
        // Clears a flag left by an earlier reset, or every download of this batch would give up.
        shutdown = false
        val batch = startBatch(tracks, title)
        val results = tracks.map { track ->
            async {
                val ok = try {
                    downloadTrack(track, autoCached)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the surrounding coroutineScope stops, rather
                    // than being counted as a failure.
                    throw e
                } catch (e: Exception) {
                    // With parallel tracks, the last failure message written is the one kept.
                    batch.failure = e.message
                    false
                }
                // Tracks of a removed batch count as neither done nor failed.
                if (track.id !in cancelledIds) finishTrack(track, ok)
                ok
            }
        }.let { running ->
            // A batch stopped early still ends, so the running-batch count stays matched.
            try {
                running.awaitAll()
            } catch (e: CancellationException) {
                endBatch(batch)
                throw e
            }
        }
        val done = results.count { it }
        updateBatchStatus(batch, tracks, done)
        // Only the last running batch clears the progress.
        if (endBatch(batch)) clearFinishedProgress()
        done
    }

    /**
     * Registers a download batch and returns its handle. A batch arriving
     * while a session is mid-flight joins it and is listed as queued;
     * otherwise a fresh progress session starts.
     */
    @Synchronized
    private fun startBatch(tracks: List<Track>, title: String? = null): BatchEntry {
        // A batch joins only while a session exists and is unfinished. A finished or absent
        // session starts fresh.
        val joins = progressState.value?.isFinished == false
        val items = tracks.map { BatchTrack(it.id, it.title, BatchTrack.Status.WAITING) }
        if (progressState.value == null || !joins) {
            progressState.value = DownloadProgress(
                title ?: batchTitle(tracks),
                tracks.size,
                0,
                0,
                tracks.firstNotNullOfOrNull { it.coverArtId },
                items = items,
            )
        } else {
            val current = progressState.value!!
            progressState.value = current.copy(total = current.total + tracks.size, items = current.items + items)
        }
        // Matched by one endBatch call when the batch ends.
        activeBatches += 1
        val batch = BatchEntry(
            UUID.randomUUID().toString(),
            tracks.map { it.id }.toSet(),
            title ?: batchTitle(tracks),
            tracks.firstNotNullOfOrNull { it.coverArtId },
            joins,
        )
        // Only joining batches are listed as queued. The batch that starts a session is never in
        // batchesState.
        if (batch.queued) {
            batchTracks[batch.id] = tracks.mapTo(LinkedHashSet()) { it.id }
            batchesState.value = batchesState.value + DownloadItem(batch.id, batch.title, batch.coverArtId, tracks.size)
        }
        return batch
    }

    /** Removes a queued batch: its tracks that haven't started are skipped. */
    @Synchronized
    fun finishBatch(batchId: String) {
        val trackIds = batchTracks.remove(batchId).orEmpty().toSet()
        batchesState.value = batchesState.value.filterNot { it.id == batchId }
        if (trackIds.isEmpty()) return
        cancelledIds = cancelledIds + trackIds
        val current = progressState.value ?: return
        progressState.value = current.copy(
            total = (current.total - trackIds.size).coerceAtLeast(current.done + current.failed),
            items = current.items.filterNot { it.id in trackIds },
        )
    }

    private fun updateBatchStatus(batch: BatchEntry, tracks: List<Track>, done: Int) {
        val cancelled = tracks.count { it.id in cancelledIds }
        // A batch whose tracks were all cancelled reports no outcome at all.
        if (cancelled >= tracks.size) return
        // For example, 10 tracks with 6 done and 2 cancelled leaves 2 failed.
        val failed = (tracks.size - done - cancelled).coerceAtLeast(0)
        val outcome = when {
            done >= tracks.size && failed == 0 -> DownloadStatus.COMPLETED
            // A reset or a partial cancellation reads as CANCELED rather than FAILED.
            shutdown || cancelled > 0 -> DownloadStatus.CANCELED
            else -> DownloadStatus.FAILED
        }
        history.finish(
            batch.title,
            outcome,
            tracks.size,
            done,
            failed,
            batch.coverArtId,
            tracks,
            batch.failure.takeIf { outcome == DownloadStatus.FAILED },
        )
    }

    /** Unregisters a finished batch. True when no other batch is running. */
    @Synchronized
    private fun endBatch(batch: BatchEntry): Boolean {
        batchTracks.remove(batch.id)
        batchesState.value = batchesState.value.filterNot { it.id == batch.id }
        // Drops this batch's cancellation marks, so a later batch with the same track ids isn't
        // skipped.
        cancelledIds = cancelledIds - batch.trackIds
        // Never drops below zero, even on an unmatched end.
        activeBatches = (activeBatches - 1).coerceAtLeast(0)
        return activeBatches == 0
    }

    /** A track in the batch finished: bump done/failed and flip its row. */
    @Synchronized
    private fun finishTrack(track: Track, ok: Boolean) {
        val current = progressState.value ?: return
        progressState.value = current.copy(
            done = if (ok) current.done + 1 else current.done,
            failed = if (ok) current.failed else current.failed + 1,
            currentTitle = titlesInFlight.value.values.firstOrNull(),
            lastTitle = if (ok) current.lastTitle else track.title,
            items = current.items.map { item ->
                if (item.id == track.id) {
                    // This is the only place a row becomes DONE or FAILED.
                    item.copy(status = if (ok) BatchTrack.Status.DONE else BatchTrack.Status.FAILED)
                } else item
            },
        )
    }

    /** A track just began downloading: it's no longer waiting. */
    @Synchronized
    private fun markDownloading(trackId: String) {
        // Take the track out of its queued batch; stop listing the batch once
        // none of its tracks remain.
        val emptied = batchTracks.entries
            .firstOrNull { it.value.remove(trackId) }
            ?.takeIf { it.value.isEmpty() }
            ?.key
        // A batch whose last track has started is no longer listed as queued.
        if (emptied != null) {
            batchTracks.remove(emptied)
            batchesState.value = batchesState.value.filterNot { it.id == emptied }
        }
        // The track leaves only the first batch whose set contains it.
        val current = progressState.value ?: return
        progressState.value = current.copy(
            items = current.items.map { item ->
                if (item.id == trackId && item.status == BatchTrack.Status.WAITING) {
                    item.copy(status = BatchTrack.Status.DOWNLOADING)
                } else item
            },
        )
    }

    @Synchronized
    fun reset() {
        // Downloads still waiting for a slot give up; then the queue and the
        // tracked state are cleared.
        shutdown = true
        pausedState.value = false
        pendingTitles.value = emptyMap()
        batchTracks.clear()
        batchesState.value = emptyList()
        progressState.value = null
    }

    /** Clears the progress after a short delay if it is finished and still
     *  finished then. */
    private suspend fun clearFinishedProgress() {
        val current = progressState.value ?: return
        if (!current.isFinished) return
        // Waits 1.5 s, then checks again under the same monitor as the @Synchronized methods. A
        // batch started meanwhile makes the session unfinished, so it is kept.
        delay(1500)
        synchronized(this) {
            val again = progressState.value
            if (again != null && again.isFinished) progressState.value = null
        }
    }

    /** Readable label for a batch: album name when unanimous (blank albums
     *  don't count), otherwise the title of a single track or "[N] songs". */
    private fun batchTitle(tracks: List<Track>): String {
        val albums = tracks.mapNotNull { it.album?.takeIf { album -> album.isNotBlank() } }.distinct()
        val album = albums.singleOrNull()
        // For example, albums ["A", "A", ""] give "A". Three tracks from different albums give "3
        // songs".
        if (album != null && albums.size == 1) return album
        return if (tracks.size == 1) tracks.first().title else "${tracks.size} songs"
    }

    suspend fun downloadTrack(track: Track, forceUpdateExisting: Boolean = false): Boolean =
        withContext(Dispatchers.IO) { downloadTrackOnIo(track, forceUpdateExisting) }

    /** The IO-dispatcher body of [downloadTrack]. */
    private suspend fun downloadTrackOnIo(track: Track, forceUpdateExisting: Boolean): Boolean {
        // No folder available or writes are paused: halt here.
        if (!canWriteNow()) {
            System.err.println("[RenleVo] download refused for ${track.id}: download folder not available")
            return false
        }
        // A track that is already downloaded counts as a success without fetching again.
        if (getFilePath(track.id) != null) return true
        val url = downloadUrlFor(track) ?: return false
        // Register the download up front, before waiting for a slot or the
        // pause to clear, so the queue shows it from the moment it's requested.
        pendingTitles.value = pendingTitles.value + (track.id to track.title)
        try {
            return acquireSlots().withPermit {
                // Polls every 250 ms while holding the permit, so a paused download still occupies
                // its slot.
                while (pausedState.value) delay(250)
                // Set by reset. It stays set until the next downloadTracks call.
                if (shutdown) return false
                // Cancelled while waiting (its queued batch was removed).
                if (track.id in cancelledIds) return false
                pendingTitles.value = pendingTitles.value - track.id
                markDownloading(track.id)
                inProgressIds.value = inProgressIds.value + track.id
                titlesInFlight.value = titlesInFlight.value + (track.id to track.title)
                try {
                    // The folder may have been unmounted while this waited for a slot.
                    val root = getAudioRoot() ?: return false
                    downloadFile(track, url, root, forceUpdateExisting)
                } finally {
                    inProgressIds.value = inProgressIds.value - track.id
                    titlesInFlight.value = titlesInFlight.value - track.id
                    // When the last download ends, the speed and its window reset, so the next
                    // session doesn't average over the idle gap.
                    if (inProgressIds.value.isEmpty()) {
                        speedBps.value = 0L
                        synchronized(lock) {
                            windowStartMillis = 0L
                            windowBytes = 0L
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns inside the permit, so nothing stays
            // listed as pending.
            pendingTitles.value = pendingTitles.value - track.id
        }
    }

    /**
     * The file download plus lyrics, record upsert, cover fetch and cache
     * eviction. Called with a concurrency permit held.
     */
    private suspend fun downloadFile(
        track: Track,
        url: String,
        root: Path,
        forceUpdateExisting: Boolean,
    ): Boolean {
        // Only the internal default folder is created on demand.
        if (root == directory) Files.createDirectories(directory)
        // Extension order: from the URL, then the track's non-blank suffix, then "audio".
        val ext = fileSafe(
            DownloadVerifier.extensionFor(url)
                ?: track.suffix?.takeIf { it.isNotBlank() }
                ?: "audio",
        )
        // Scope the filename by server key so two servers that issue colliding
        // bare track ids can't overwrite each other's bytes on disk. No key =
        // unscoped.
        val prefix = serverKeyProvider()?.let { "$it-" } ?: ""
        // For example, key "ab12cd34" and id "x/y" with extension "flac" give "ab12cd34-x_y.flac".
        val fileName = prefix + fileSafe(track.id) + "." + ext
        val target = root.resolve(fileName)
        // Bytes go to a ".part" file first, so the final name only ever holds a complete file.
        val temp = root.resolve("$fileName.part")
        val request = Request.Builder().url(url).build()
        val success = runCatching {
            HttpFetcher.execute(okHttp, request).use { response ->
                System.err.println("[RenleVo] download ${track.id}: ${response.protocol}, HTTP ${response.code}")
                if (!response.isSuccessful) {
                    System.err.println("[RenleVo] download failed for ${track.id}: HTTP ${response.code}")
                    false
                } else {
                    // A response with no body counts as a failure.
                    val body = response.body ?: return@use false
                    val expected = body.contentLength()
                    Files.newOutputStream(temp).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                // Each chunk feeds the shared speed reading.
                                recordBytes(read.toLong())
                            }
                        }
                    }
                    val failure = DownloadVerifier.check(Files.size(temp), expected)
                    if (failure != null) {
                        // A truncated file is worse than no file.
                        System.err.println("[RenleVo] download refused for ${track.id}: ${failure.message}")
                        false
                    } else {
                        true
                    }
                }
            }
        }.onFailure {
            System.err.println("[RenleVo] download failed for ${track.id}: ${it::class.simpleName}: ${it.message}")
        }.getOrDefault(false)
        if (!success) {
            // A partial or refused file is removed. A failed delete is ignored.
            runCatching { Files.deleteIfExists(temp) }
            return false
        }
        // An atomic move either happens fully or throws, for example when the filesystem can't
        // move atomically. Such an exception is not caught here and reaches the caller.
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE)
        // A lyrics failure leaves the lyrics empty. The record is still written.
        val lyrics = lyricsFor?.let { fetch -> runCatching { fetch(track) }.getOrNull() }
        upsertRecord(
            DownloadRecord(
                trackId = track.id,
                title = track.title,
                artist = track.artist,
                album = track.album,
                albumId = track.albumId,
                artistId = track.artistId,
                coverArtId = track.coverArtId,
                duration = track.duration,
                fileName = fileName,
                sizeBytes = Files.size(target),
                downloadedAtMs = System.currentTimeMillis(),
                serverKey = serverKeyProvider(),
                autoCached = forceUpdateExisting,
                albumArtist = track.albumArtist,
                albumArtistId = track.albumArtistId,
                year = track.year,
                trackNumber = track.trackNumber,
                discNumber = track.discNumber,
                genre = track.genre,
                genres = track.genres,
                requestedTier = requestedTierFor(track),
                lyricsJson = lyrics?.let { runCatching { json.encodeToString(Lyrics.serializer(), it) }.getOrNull() },
                explicitStatus = track.explicitStatus,
                replayGainTrackDb = track.replayGainTrackDb,
                replayGainAlbumDb = track.replayGainAlbumDb,
                replayGainTrackPeak = track.replayGainTrackPeak,
            ),
        )
        // Cover failures are ignored. The download still counts as a success.
        coversFor?.let { fetch -> runCatching { fetch(track) } }
        // Runs after the upsert, so the new file counts toward the total.
        evictOverLimit()
        return true
    }

    suspend fun deleteTrack(trackId: String) {
        withContext(Dispatchers.IO) {
            if (!canWriteNow()) {
                System.err.println("[RenleVo] delete refused for $trackId: download folder not available")
                return@withContext
            }
            val root = getAudioRoot() ?: return@withContext
            // Records of other servers are found too, so they can be deleted here.
            val record = findRecord(trackId, visibleOnly = false) ?: return@withContext
            // The index entry goes before the file. A failed file delete leaves an unindexed file
            // behind.
            // Under the lock the other index writes take, so deletes running at once don't undo each other.
            synchronized(this@DownloadManager) { saveRecords(records.value.filterNot { it.trackId == record.trackId }) }
            runCatching { Files.deleteIfExists(root.resolve(record.fileName)) }
        }
    }

    /**
     * LRU eviction for auto-cached downloads. Once the total size of the
     * indexed files exceeds [cacheLimitBytes], the oldest auto-cached files
     * are deleted until the total is back under the limit. Manual downloads
     * are never touched. A non-positive limit disables eviction.
     */
    @Synchronized
    private fun evictOverLimit() {
        val limit = cacheLimitBytes()
        if (limit <= 0L || !canWriteNow()) return
        val root = getAudioRoot() ?: return
        // Works from the index on disk, not the in-memory list.
        val current = readRecords()
        var total = current.sumOf { it.sizeBytes }
        if (total <= limit) return
        // Oldest auto-cached downloads go first. For example, with a limit of 100 and a total of
        // 130, sizes 20, 15, 40 delete the first two (130 → 110 → 95) and stop.
        val candidates = current.filter { it.autoCached }.sortedBy { it.downloadedAtMs }
        if (candidates.isEmpty()) return
        val doomed = LinkedHashSet<String>()
        for (rec in candidates) {
            if (total <= limit) break
            doomed += rec.trackId
            total -= rec.sizeBytes
            // A failed file delete is ignored. The record is still dropped from the index.
            runCatching { Files.deleteIfExists(root.resolve(rec.fileName)) }
        }
        if (doomed.isEmpty()) return
        saveRecords(current.filterNot { it.trackId in doomed })
    }

    /** Reads the index from disk; an unreadable index reads as empty. */
    private fun readRecords(): List<DownloadRecord> {
        // A missing index reads as empty.
        val text = ManifestStore.readText(indexPath()) ?: return emptyList()
        return runCatching {
            // An index that fails to decode reads as empty, not as an error.
            json.decodeFromString(ListSerializer(DownloadRecord.serializer()), text)
        }.getOrDefault(emptyList())
    }

    /** Replaces the records whose track ids appear in [updates]. */
    @Synchronized
    fun replaceRecords(updates: Map<String, DownloadRecord>) {
        if (updates.isEmpty()) return
        val updated = records.value.map { updates[it.trackId] ?: it }
        saveRecords(updated)
        records.value = updated
    }

    /** Stores [lyrics] on the download of [trackId] unless it already has some. */
    @Synchronized
    fun attachLyrics(trackId: String, lyrics: Lyrics) {
        val record = findRecord(trackId, visibleOnly = false) ?: return
        // Existing lyrics are never overwritten.
        if (record.lyricsJson != null) return
        // Lyrics that fail to encode are dropped without a change.
        val encoded = runCatching { json.encodeToString(Lyrics.serializer(), lyrics) }.getOrNull() ?: return
        val updated = records.value.map {
            if (it.trackId == record.trackId) it.copy(lyricsJson = encoded) else it
        }
        saveRecords(updated)
        records.value = updated
    }

    /** Track id -> matching lyric text for every download whose stored
     *  lyrics match [query]. */
    fun searchLyrics(query: String): Map<String, String> {
        val trimmed = query.trim()
        // A blank query matches nothing.
        if (trimmed.isEmpty()) return emptyMap()
        return records.value.mapNotNull { record ->
            val lyricsJson = record.lyricsJson ?: return@mapNotNull null
            // A stored value that fails to decode is passed to findLine as null.
            val lyrics = runCatching { json.decodeFromString(Lyrics.serializer(), lyricsJson) }.getOrNull()
            LyricsLookup.findLine(lyrics, trimmed)?.let { record.trackId to it }
        }.toMap()
    }

    /** Downloads grouped by album id. Unless [includeComplete], only records
     *  missing the album artist or track number are included. */
    fun downloadsByAlbum(includeComplete: Boolean): Map<String, List<DownloadRecord>> =
        records.value
            .filter { includeComplete || it.albumArtist == null || it.trackNumber == null }
            .filter { !it.albumId.isNullOrBlank() }
            .groupBy { it.albumId!! }

    @Synchronized
    private fun upsertRecord(record: DownloadRecord) {
        // Reads from disk, drops any record with the same id and appends the new one at the end.
        val current = readRecords().filterNot { it.trackId == record.trackId } + record
        saveRecords(current)
    }

    private fun saveRecords(recordsValue: List<DownloadRecord>) {
        // The index always lives in the internal folder, whatever the audio root is.
        Files.createDirectories(directory)
        ManifestStore.writeAtomic(
            path = indexPath(),
            text = json.encodeToString(ListSerializer(DownloadRecord.serializer()), recordsValue),
        )
        // Memory follows only a successful write. A write that throws leaves records unchanged.
        records.value = recordsValue
    }

    /** [id] with every character other than letters, digits, '-' and '_'
     *  replaced by '_'. */
    private fun fileSafe(id: String): String =
        id.map { if (!it.isLetterOrDigit() && it != '-' && it != '_') '_' else it }.joinToString("")

    /** Downloads a batch of tracks concurrently and returns how many succeeded. */
    inner class DownloadBatchCoroutine(private val pendingTracks: List<Track>) {
        suspend fun runBatch(scope: CoroutineScope): Int {
            val tracks = TrackListHelper.normalize(pendingTracks)
            // Nothing left after normalizing: no folder check, no status change, zero returned.
            if (tracks.isEmpty()) return 0
            if (!canWriteNow()) {
                System.err.println("[RenleVo] batch refused: download folder not available")
                return 0
            }
            val batch = startBatch(tracks)
            val ok = tracks
                .map { track ->
                    scope.async {
                        // Checked before starting; a cancelled or shut-down track counts as not
                        // downloaded and gets no failure entry.
                        if (shutdown || track.id in cancelledIds) return@async false
                        val done = downloadTrack(track)
                        // Cancelled mid-download: the result is discarded, with no failure entry
                        // and no finishTrack call.
                        if (track.id in cancelledIds) {
                            false
                        } else {
                            if (!done) {
                                batch.failure = track.title
                            }
                            finishTrack(track, done)
                            done
                        }
                    }
                }
                .awaitAll()
                .count { it }
            // Runs only after every track has finished, so the count is final.
            updateBatchStatus(batch, tracks, ok)
            clearPause()
            val downloaded = endBatch(batch)
            // Regroups only when no other download is still in progress and endBatch reports a
            // download.
            if (inProgressIds.value.isEmpty() && downloaded) {
                downloadsByAlbum(false)
            }
            acquireSlots()
            return ok
        }
    }

    /** Orders download records by download time, oldest first. */
    class DownloadedAtComparator : Comparator<DownloadRecord> {
        override fun compare(a: DownloadRecord, b: DownloadRecord): Int =
            compareValues(a.downloadedAtMs, b.downloadedAtMs)
    }

    private class BatchEntry(
        val id: String,
        val trackIds: Set<String>,
        val title: String,
        val coverArtId: String?,
        val queued: Boolean,
    ) {
        // Volatile because parallel tracks of the same batch write it.
        @Volatile var failure: String? = null
    }

    companion object {
        private const val INDEX_FILE = "index.json"

        /** Short key for a server: the first four bytes of a SHA-256 over the
         *  URL and user name, as hex. Null for a blank URL. */
        fun serverKeyFor(serverUrl: String?, userName: String?): String? {
            if (serverUrl.isNullOrBlank()) return null
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$serverUrl\u0000${userName ?: ""}".toByteArray(Charsets.UTF_8))
            // Four bytes give eight hex characters. Each byte formats as two digits, negatives
            // included.
            return digest.take(4).joinToString("") { "%02x".format(it) }
        }
    }
}
